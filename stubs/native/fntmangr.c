/*
 * Stand-in for the native library "fntmangr" that NativeLoader
 * (org.renvaren.app.lib.common.nativeloader) loads. The library itself is not part of this
 * project. TextFileIo hands it each chunk of the app's own gzip files on writing (init) and on
 * reading (initMobile); this stand-in leaves the bytes as they are, so the files the app writes
 * are plain gzip and read back. It decodes nothing. The Maven build compiles it into target/.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_org_renvaren_app_lib_common_nativeloader_NativeLoader_init(JNIEnv *env, jclass type, jbyteArray bytes, jint size)
{
}

JNIEXPORT void JNICALL
Java_org_renvaren_app_lib_common_nativeloader_NativeLoader_initMobile(JNIEnv *env, jclass type, jbyteArray bytes, jint size)
{
}
