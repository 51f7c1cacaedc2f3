/*
 * Static entry point whose methods all forward unchanged to Okio__JvmOkioKt or Okio__OkioKt. They
 * open raw sinks and sources on files, streams and sockets, and buffer() wraps one in its buffered
 * interface. A typical path opens a source or sink first and then passes it to buffer() before
 * reading or writing.
 */
package okio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class Okio {

    public static final DataSink sink(File file) {
        return Okio__JvmOkioKt.sink(file);
    }

    public static final DataSink blackhole() {
        return Okio__OkioKt.blackhole();
    }

    public static final BufferedDataSink buffer(DataSink sink) {
        return Okio__OkioKt.buffer(sink);
    }

    public static final BufferedDataSource buffer(DataSource source) {
        return Okio__OkioKt.buffer(source);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError obj) {
        return Okio__JvmOkioKt.isAndroidGetsocknameError(obj);
    }

    /**
     * Same target as sink(File, true), reached through a separate forwarding method.
     */
    public static final DataSink appendingSink(File file) {
        return Okio__JvmOkioKt.appendingSink(file);
    }

    public static final DataSink sink(File file, boolean append) {
        return Okio__JvmOkioKt.sink(file, append);
    }

    public static final DataSink sink(OutputStream out) {
        return Okio__JvmOkioKt.sink(out);
    }

    /**
     * Unlike the file and stream variants, the socket overloads declare IOException.
     */
    public static final DataSink sink(Socket socket) throws IOException {
        return Okio__JvmOkioKt.sink(socket);
    }


    /**
     * mask and obj are passed through untouched to sink$default, which alone decides how they are
     * used.
     */
    public static DataSink sink(File file, boolean append, int mask, Object obj) {
        return Okio__JvmOkioKt.sink$default(file, append, mask, obj);
    }


    public static final DataSource source(File file) {
        return Okio__JvmOkioKt.source(file);
    }

    public static final DataSource source(InputStream in) {
        return Okio__JvmOkioKt.source(in);
    }


    public static final DataSource source(Socket socket) throws IOException {
        return Okio__JvmOkioKt.source(socket);
    }

}
