/*
 * Builds MP4 files with Android's MediaExtractor, MediaCodec and MediaMuxer. One entry point cuts
 * a time range from a source audio track, decodes it to PCM and re-encodes it as AAC. The other
 * turns a list of images into an AVC video whose length follows the audio duration, and copies the
 * compressed audio samples into the same file unchanged. Video encoding first tries a hardware
 * encoder fed through an input Surface, then falls back to a ByteBuffer encoder fed with I-420
 * frames converted from the bitmaps. In every pipeline the muxer is started only after the encoder
 * reports its output format, because tracks must be added before start and samples written only
 * after it. Errors reach callers through the callback's onFailure rather than as exceptions.
 */
package app.media.compose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.html.StringUtils;
import app.media2.ViewUtils;
import app.media.model.ClipList;
import app.media.model.ComposeRequest;
import app.media.model.FrameSize;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Audio clip & slideshow utilities.
 */
public abstract class MediaComposer {

    /**
     * Checks whether the device MediaCodec can decode the given format.
     */
    public static boolean isFormatDecodable(MediaFormat format) {
        // The probe creates and configures a real decoder for the format. Any exception, such as
        // no codec for the MIME type, a rejected configuration or a missing MIME key, makes the
        // result false. The codec is never started.
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.release();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns true if Opus audio can be decoded. */
    public static boolean isOpusDecoderAvailable() {
        // 48 kHz stereo is only a configuration that Opus decoders accept, so the answer depends
        // on whether a decoder exists, not on any particular stream.
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                48000, // dummy
                2      // dummy
        );
        return isFormatDecodable(format);
    }

    // *****************************************************
    // Audio utils
    // *****************************************************

    /**
     * Creates an AAC encoder configured for the given PCM {@link MediaFormat}.
     */
    private static MediaCodec createAacEncoder(MediaFormat pcmFormat) throws IOException {
        // The AAC stream keeps the PCM sample rate and channel count passed in, so no resampling
        // is needed. For example, a 44100 Hz, 2-channel decoder output gives 44100 Hz stereo
        // AAC-LC at 128 kbps.
        MediaFormat aacFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                                                           pcmFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                                           pcmFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        aacFmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        aacFmt.setInteger(MediaFormat.KEY_BIT_RATE, 128_000); // 128 kbps default
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        // The encoder is configured but not started here; transcodeAudio starts it right after
        // creating it.
        encoder.configure(aacFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Log.i("AB-MediaComposer", "Created audio encoder: " + encoder.getName() + " (" + MediaFormat.MIMETYPE_AUDIO_AAC + ")");
        return encoder;
    }

    /** Creates a decoder configured for the source audio track format. */
    private static MediaCodec createAudioDecoder(MediaFormat srcFormat) throws IOException {
        String  srcMime = srcFormat.getString(MediaFormat.KEY_MIME);
        MediaCodec decoder = MediaCodec.createDecoderByType(srcMime);
        // No output Surface is given, so decoded PCM comes back in ByteBuffers that transcodeAudio
        // copies into the encoder.
        decoder.configure(srcFormat, null, null, 0 /* decoding */);
        Log.i("AB-MediaComposer", "Created audio decoder: " + decoder.getName() + " (" + srcMime + ")");
        return decoder;
    }

    /** Creates a SurfaceFrameWriter from a Surface-backed encoder input */
    private static SurfaceFrameWriter createSurfaceFrameWriter(MediaCodec codec) {
        // createInputSurface is only valid after configure and before start, which is why
        // encodeVideoWithFallback calls this before videoEncoder.start(). The width and height
        // read back are the 16-aligned values from createVideoFormat, so the writer matches the
        // encoder's frame size.
        Surface surface = codec.createInputSurface();
        MediaFormat format = codec.getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new SurfaceFrameWriter(surface, width, height);
    }

    /** Creates a video encoder for the requested Surface mode. */
    private static MediaCodec createVideoEncoder(int frameWidth, int frameHeight, int frameRate, boolean useSurface)
            throws IOException {
        MediaFormat format = createVideoFormat(frameWidth, frameHeight, frameRate, useSurface);
        MediaCodecInfo codecInfo = findAvcEncoder(useSurface);
        if (codecInfo != null) {
            // The codec is created by its exact name, so the one findAvcEncoder picked for this
            // mode is used instead of the type's default. A null return tells
            // encodeVideoWithFallback that this mode has no suitable encoder.
            MediaCodec encoder = MediaCodec.createByCodecName(codecInfo.getName());
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Log.i("AB-MediaComposer", "Created video encoder: " + codecInfo.getName() + " (" + MediaFormat.MIMETYPE_VIDEO_AVC + ")");
            return encoder;
        } else {
            Log.i("AB-MediaComposer", "Unable to create video encoder " +
                    (useSurface ? "with Surface" : "without Surface") + " (" + MediaFormat.MIMETYPE_VIDEO_AVC + ")");
            return null;
        }
    }

    /** Builds the shared AVC MediaFormat used by both encoder modes. */
    private static MediaFormat createVideoFormat(int frameWidth, int frameHeight, int frameRate, boolean useSurface) {
        // Round dimensions up to a multiple of 16
        int width = (frameWidth + 15) & -16;
        // For example, 1000 becomes 1015 & -16 = 1008, and 480 stays 480. The encoder can
        // therefore be a few pixels larger than the requested canvas.
        int height = (frameHeight + 15) & -16;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The bit rate is fixed at 2 Mbps whatever the frame size.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Key frame every 2 seconds
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        String colorFormatName;
        if (useSurface) {
            // Required for Surface input
            colorFormatName = "Surface";
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
        } else {
            // Flexible YUV 420 for ByteBuffer input
            colorFormatName = "YUV420Flexible";
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
        }

        Log.i("AB-MediaComposer", "Created video format: " + width + "x" + height +
                " frameRate=" + frameRate + " colorFormat=" + colorFormatName);

        return format;
    }

    /** Encodes slides, trying Surface mode first and Buffer mode as fallback. */
    private static void encodeVideoWithFallback(ComposeRequest request,
                                                ComposeCallback callback,
                                                int frameWidth,
                                                int frameHeight,
                                                long audioDurationUs,
                                                MediaFormat audioFormat,
                                                MediaExtractor audioExtractor,
                                                String videoPath) throws IOException {
        // There are two passes: pass 0 uses Surface input and pass 1 uses ByteBuffer input.
        // lastFailure keeps the most recent exception so the caller sees why the last pass failed.
        IOException lastFailure = null;
        boolean useSurfaceEncoding = true;

        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                // Both modes are fixed at 30 fps. When no encoder exists for the mode, the pass
                // ends without recording a failure and the loop moves on to buffer mode.
                MediaCodec videoEncoder = createVideoEncoder(frameWidth, frameHeight, 30, useSurfaceEncoding);
                if (videoEncoder != null) {
                    // The Surface must be taken between configure and start, so it is created
                    // before videoEncoder.start().
                    SurfaceFrameWriter surfaceWriter = useSurfaceEncoding ? createSurfaceFrameWriter(videoEncoder) : null;
                    videoEncoder.start();
                    // Each pass opens a new muxer on request.f(). The encode methods release this
                    // muxer and the codec in their own finally blocks, so nothing is released
                    // here.
                    MediaMuxer audioVideoMuxer = new MediaMuxer(request.f(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    if (useSurfaceEncoding) {
                        encodeSlidesWithSurface(request, audioDurationUs, 30, audioFormat,
                                audioExtractor, videoEncoder, surfaceWriter, audioVideoMuxer);
                    } else {
                        // The failed Surface pass may already have read audio samples from the
                        // shared extractor. Rewinding to time zero makes the buffer pass copy the
                        // whole track rather than only the rest.
                        audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        encodeSlidesWithBuffers(request, audioDurationUs, 30, audioFormat,
                                audioExtractor, videoEncoder, audioVideoMuxer);
                    }
                    if (callback != null) {
                        Log.i("AB-MediaComposer", "Video created: " + StringUtils.l(videoPath));
                        callback.b("Video created: " + videoPath);
                    }
                    // The method returns after the first pass that completes. The message uses
                    // videoPath, which createSlideshowVideo read from the same request.f() that
                    // the muxer writes.
                    return;
                }
            } catch (IllegalStateException | IOException ex) {
                Log.i("AB-MediaComposer", "Failed to create video with selected encoder.");
                // Wrap non-IO failures so the last one can be rethrown.
                IOException encodeException = (ex instanceof IOException)
                        ? (IOException) ex
                        : new IOException("Encode failed", ex);
                // IllegalStateException from codec calls is wrapped in an IOException so both
                // kinds of failure can be stored and rethrown in the same way.
                Log.w("AB-MediaComposer", "Encoder failed on pass " + attempt + " (useSurface=" + useSurfaceEncoding + ")", ex);
                lastFailure = encodeException;
            }

            // After pass 0, whether it threw or found no encoder, the next pass uses ByteBuffer
            // input.
            useSurfaceEncoding = false;
        }

        // This case is reached only when both passes found no encoder and nothing threw.
        if (lastFailure == null) {
            lastFailure = new IOException("No video encoder available");
        }
        throw lastFailure;
    }

    // *****************************************************
    // Main operations
    // *****************************************************

    // Extracts the requested range of the source audio and transcodes it to AAC
    public static void extractAudioClip(ComposeRequest request, ComposeCallback callback) {
        // request.d() is opened as the source file, and request.f() is the path the muxer writes.
        File input = new File(request.d());
        File output = new File(request.f());
        Log.i("AB-MediaComposer", "Extracting audio clip from: " + StringUtils.l(request.d()));
        Log.i("AB-MediaComposer", "Extract from " + request.g() + " to " + request.a());

        MediaExtractor extractor = null;
        MediaCodec     decoder   = null;
        MediaCodec     encoder   = null;
        MediaMuxer     muxer     = null;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(input.getAbsolutePath());

            // The first audio track is selected. If there is none, selectAudioTrack throws an
            // IOException, which the catch below turns into a failure report.
            MediaFormat fmt = selectAudioTrack(extractor);

            // The encoder is left null here. transcodeAudio creates it once the decoder reports
            // its PCM output format, because the sample rate and channel count are only known
            // then.
            decoder = createAudioDecoder(fmt);
            decoder.start();

            muxer   = new MediaMuxer(output.getAbsolutePath(),
                                             MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // request.h() and request.b() are passed as the start and end of the range in
            // milliseconds; transcodeAudio multiplies both by 1000.
            transcodeAudio(extractor, decoder, encoder, muxer, request.h(), request.b(), callback);
            if (callback != null) {
                Log.i("AB-MediaComposer", "Audio clip created: " + StringUtils.l(request.f()));
                callback.b("Audio clip created: " + output);
            }
        } catch (Exception e) {
            // Every exception becomes an onFailure message built from e.toString(), and nothing is
            // thrown to the caller. Without a callback, the failure is silent.
            if (callback != null) {
                callback.onFailure("Audio clip creation error: " + e);
            }
        } finally {
            // The extractor, decoder and muxer are released on both success and failure. encoder
            // is still null at this point, because transcodeAudio releases the encoder it creates.
            releaseAll(extractor, decoder, encoder, muxer);
        }
    }

    /**
     * A codec qualifies for Surface mode only if it passes the hardware check, passes the name
     * filter, and lists COLOR_FormatSurface for AVC. isHardwareAccelerated exists only from API
     * 29, so on older versions the name test is the only filter for software codecs.
     */
    private static boolean isUsableHardwareEncoder(MediaCodecInfo codecInfo) {
        // On API 29+ software encoders are rejected directly; on all versions
        // codecs whose names contain "android" or "google" are rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!codecInfo.isHardwareAccelerated()) {
                return false;
            }
        }

        String codecName = codecInfo.getName().toLowerCase(Locale.US);
        if (codecName.contains("android") || codecName.contains("google")) {
            return false;
        }

        return supportsColorFormat(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC,
                CodecCapabilities.COLOR_FormatSurface);
    }

    /**
     * The rank is the position in the list, and a name with no match ranks Integer.MAX_VALUE. So a
     * listed encoder replaces an unlisted one, and an earlier entry beats a later one: a candidate
     * matching the third prefix (rank 2) beats one matching the sixth (rank 5). Because the
     * comparison is strict, ties keep the current choice.
     */
    private static boolean isPreferredEncoder(String candidateName, String currentName) {
        String[] preferredPrefixes = new String[]{
                "c2.exynos.avc.encoder",
                "omx.exynos.avc.encoder",
                "c2.qti.avc.encoder",
                "omx.qcom.video.encoder.avc",
                "c2.mtk.avc.encoder",
                "omx.mtk.video.encoder.avc"
        };
        int candidateRank = indexOfEncoderMatch(candidateName, preferredPrefixes);
        int currentRank = indexOfEncoderMatch(currentName, preferredPrefixes);
        return candidateRank < currentRank;
    }

    // Converts an ARGB bitmap into an I-420 frame padded to the given stride and
    // slice height, using BT.601 limited-range coefficients.
    private static void convertBitmapToYuv(Bitmap bm, ByteBuffer dst, int stride, int sliceH) {
        // All pixels are read into one int array per call, and this runs once for every encoded
        // frame.
        int w = bm.getWidth(), h = bm.getHeight();
        int[] argb = new int[w * h];
        bm.getPixels(argb, 0, w, 0, 0, w, h);
        // Every write uses an absolute index, so the buffer's position never moves. The caller
        // queues the frame with offset 0 and its computed frameSize.
        int yIndex = 0;

        // Y‑plane
        int p = 0;
        // For white (255,255,255): 220*255 + 128 = 56228, shifted right by 8 gives 219, plus 16
        // gives 235. Black gives 0 + 16 = 16. Luma therefore stays within 16–235.
        for (int j = 0; j < h; ++j) {
            for (int i = 0; i < w; ++i) {
                int c = argb[p++];
                int y = ((66 * ((c >> 16) & 0xff) +
                          129 * ((c >>  8) & 0xff) +
                           25 * ( c        & 0xff) + 128) >> 8) + 16; // 128=round, 16 = black level in SD standard
                dst.put(yIndex + i, (byte) (y & 0xff));
            }
            // Columns from w up to stride are filled with luma 16, so the encoder's padding area
            // is black instead of left over from an earlier frame.
            for (int i = w; i < stride; ++i) dst.put(yIndex + i, (byte)16);
            yIndex += stride;
        }
        // Rows from h up to the slice height are padding and are filled black in the same way.
        for (int j = h; j < sliceH; ++j) {
            for (int i = 0; i < stride; ++i) dst.put(yIndex + i, (byte)16);
            yIndex += stride;
        }

        // U and V planes
        int uvStride = stride / 2;
        // With a stride of 640 and a slice height of 480, the Y plane takes 307200 bytes. U starts
        // at 307200 and takes 320*240 = 76800 bytes, and V starts at 384000. The frame ends at
        // 460800, which equals stride*sliceH*3/2.
        int uvHeight = sliceH / 2;
        int uIndex = stride * sliceH;
        int vIndex = uIndex + (uvStride * uvHeight);
        for (int j = 0; j < uvHeight; ++j) {
            int uvRow = j * uvStride;
            for (int i = 0; i < uvStride; ++i) {
                // Each chroma sample takes the top-left pixel of its 2×2 block rather than an
                // average. The index is clamped to the last column and row so odd sizes stay
                // inside the image: with w = 5, i = 3 gives min(6, 4) = 4.
                int srcX = Math.min(i * 2, w - 1);
                int srcY = Math.min(j * 2, h - 1); // 2×2 sub‑sample
                p = srcY * w + srcX;
                int c = argb[p];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // For pure red (255,0,0), u = ((-9690 + 128) >> 8) + 128 = -38 + 128 = 90, because
                // the arithmetic shift rounds down. v = ((28560 + 128) >> 8) + 128 = 112 + 128 =
                // 240.
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r -  94 * g -  18 * b + 128) >> 8) + 128;
                dst.put(uIndex + uvRow + i, (byte)(u & 0xff));
                dst.put(vIndex + uvRow + i, (byte)(v & 0xff));
            }
            // Chroma columns beyond the image are set to 128, the neutral value, which overwrites
            // anything the clamped loop above wrote there. With luma 16 this makes the padding
            // black.
            for (int i = (w + 1) / 2; i < uvStride; ++i) {
                dst.put(uIndex + uvRow + i, (byte)128);
                dst.put(vIndex + uvRow + i, (byte)128);
            }
        }
        // Chroma rows below the image are made neutral across the full stride in the same way.
        for (int j = (h + 1) / 2; j < uvHeight; ++j) {
            int uvRow = j * uvStride;
            for (int i = 0; i < uvStride; ++i) {
                dst.put(uIndex + uvRow + i, (byte)128);
                dst.put(vIndex + uvRow + i, (byte)128);
            }
        }
    }

    // Builds a slideshow video from the request's images, with the source audio track copied in
    public static void createSlideshowVideo(ComposeRequest request, ComposeCallback callback){
        // When request.j() is false, the callback gets a failure and no file is opened.
        if (!request.j()) {
            if (callback != null){
                callback.onFailure("Image list empty");
            }
            return;
        }

        String audioPath = request.d();
        String videoPath = request.f();
        Log.i("AB-MediaComposer", "Making video from audio clip and " +
                ( request.m() ? "1 image" : request.c().size() + " images" ) + "...");

        MediaExtractor audioExtractor = null;
        long audioDurationUs = 0;

        try {
            // 1) First – extract audio metadata
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);
            // This extractor stays positioned on the selected audio track. The encode methods then
            // read its compressed samples directly into the muxer.
            MediaFormat audioFormat = selectAudioTrack(audioExtractor);
            // getLong throws if the track has no duration, and the catch below reports that. The
            // duration decides how many frames are made: 10 s of audio at 30 fps gives 301 frames,
            // with timestamps from 0 to 9,999,900 µs.
            audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);

            // 2) Resolve selected canvas: optional explicit size, else 1st image, else default
            FrameSize selectedVideoSize = resolveVideoSize(request);
            // b() is used as the width and a() as the height, matching the FrameSize(width,
            // height) order in resolveVideoSize.
            int videoWidth = selectedVideoSize.b();
            int videoHeight = selectedVideoSize.a();
            Log.i("AB-MediaComposer", "Video size: " + videoWidth + "x" + videoHeight);

            // The encoder rounds these sizes up to multiples of 16. Frames are therefore made at
            // the rounded size, and the bitmaps are scaled to it.
            encodeVideoWithFallback(request, callback, videoWidth, videoHeight,
                    audioDurationUs, audioFormat, audioExtractor, videoPath);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure("Video creation error: " + e);
            }
        } finally {
            // The extractor is released here, because the encode methods release only the muxer,
            // codec and writer.
            if (audioExtractor != null) audioExtractor.release();
        }
    }

    /** Resolves output video dimensions from explicit settings or first image. */
    private static FrameSize resolveVideoSize(ComposeRequest request) {
        int videoWidth;
        int videoHeight;

        // 1. explicit size supplied by caller
        if (request.i().b() > 0 &&
                request.i().a() > 0) {
            // Both explicit dimensions must be positive. If either is zero or negative, the size
            // comes from the first image instead.
            videoWidth  = request.i().b();
            videoHeight = request.i().a();
        } else {
            // 2. try to read first image dimensions
            String firstImg = request.c().get(0).b();
            // A bounds-only decode reads the size without allocating pixels. If the file can't be
            // decoded, BitmapFactory reports -1, and the 640×480 fallback is used.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(firstImg, opts);

            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                // 3. fallback
                videoWidth = 640;
                videoHeight = 480;
            } else {
                videoWidth  = opts.outWidth;
                videoHeight = opts.outHeight;

                // Cap: keep source unless unusually large
                if (videoWidth > 1024 ||
                        videoHeight > 1024) {
                    // The scale keeps the aspect ratio and fits the larger side to 1024: 4000×3000
                    // gives scale 0.256 and becomes 1024×768. The lower limit of 16 keeps thin
                    // images usable: 4000×20 would give a height of 5, which becomes 16.
                    float scale = Math.min(1024f / videoWidth, 1024f / videoHeight);
                    videoWidth  = Math.max(16, Math.round(opts.outWidth  * scale));
                    videoHeight = Math.max(16, Math.round(opts.outHeight * scale));
                }
            }
        }

        return new FrameSize(videoWidth, videoHeight);
    }

    /**
     * Each image, decoded through ViewUtils.decodeSampledBitmap from clips.get(i).b(), is
     * stretched to exactly videoWidth×videoHeight, so the aspect ratio is not kept. All bitmaps
     * are decoded up front and stay in memory until encoding ends.
     */
    private static Bitmap[] loadScaledBitmaps(ClipList clips, int videoWidth, int videoHeight) {
        Bitmap[] bitmaps = new Bitmap[clips.size()];
        for (int i = 0; i < clips.size(); ++i) {
            bitmaps[i] = Bitmap.createScaledBitmap(
                    ViewUtils.decodeSampledBitmap(clips.get(i).b(), videoWidth, videoHeight),
                    videoWidth, videoHeight, true);
        }
        return bitmaps;
    }

    // *****************************************************
    // Helpers
    // *****************************************************

    private static void transcodeAudio(MediaExtractor ex,
                                      MediaCodec decoder, MediaCodec encoder,
                                      MediaMuxer muxer, long startMs, long endMs,
                                      ComposeCallback callback)
            throws IOException {

        // Milliseconds are converted to microseconds, the unit that MediaExtractor and MediaCodec
        // timestamps use.
        long startUs = startMs * 1000L;
        long endUs   = endMs   * 1000L;

        // A sync seek can land before startUs, so the loop below advances sample by sample.
        // getSampleTime returns -1 at the end of the stream, which stops the loop.
        ex.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        // skip frames before first PTS
        while (ex.getSampleTime() >= 0 && ex.getSampleTime() < startUs) {
            ex.advance();
        }

        MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();

        // sawEOS covers extractor input to the decoder, decEOS the decoder's output end,
        // eosSentToEnc the separate end-of-stream sent to the encoder, and encEOS the encoder's
        // output end.
        boolean sawEOS = false, encEOS = false, decEOS = false, muxerStarted = false, eosSentToEnc = false;
        int     muxTrack   = -1;
        int     framesWritten = 0;
        // pendingOutIdx keeps a decoder output buffer that has not yet been fully copied into
        // encoder input. decInfo.offset and decInfo.size track the bytes still to copy, so the
        // next pass continues with this buffer instead of dequeuing a new one.
        int     pendingOutIdx = -1;
        long    lastPctSec = -1;
        // This is used only to cap progress reports. For example, a range of 5000–65000 ms gives
        // 60.
        long    durationSec = (endMs - startMs) / 1000;

        // The loop runs until both the decoder and the encoder have reported end of stream.
        while (!encEOS || !decEOS) {

            // ---------- feed decoder ----------
            if (!sawEOS) {
                int inIdx = decoder.dequeueInputBuffer(10_000);
                if (inIdx >= 0) {
                    ByteBuffer inBuf = decoder.getInputBuffer(inIdx);
                    int size = ex.readSampleData(inBuf, 0);
                    long pts = ex.getSampleTime();
                    // A sample at or after endUs, or no sample at all, ends the decoder input. The
                    // first sample past the range is not queued, so the clip ends with the last
                    // sample before endUs.
                    if (size > 0 && pts >= 0 && pts < endUs) {
                        decoder.queueInputBuffer(inIdx, 0, size, pts, 0);
                        ex.advance();
                    } else {
                        decoder.queueInputBuffer(inIdx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawEOS = true;
                    }
                }
            }

            // ---------- drain decoder ----------
            if (!decEOS) {
                int outIdx = (pendingOutIdx >= 0) ? pendingOutIdx : decoder.dequeueOutputBuffer(decInfo, 10_000);
                // The encoder is created at the decoder's first format change and started at once.
                // continue restarts the loop, so the encoder drain below is skipped for that
                // iteration.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (encoder == null) {
                        encoder = createAacEncoder(decoder.getOutputFormat());
                        encoder.start();
                    }
                    continue;
                } else if (outIdx >= 0) {
                    ByteBuffer outBuf = decoder.getOutputBuffer(outIdx);
                    boolean eosFlag = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    pendingOutIdx = outIdx;

                    // feed encoder
                    while (decInfo.size > 0 && encoder != null) {
                        // Each pass copies as much as fits in one encoder input buffer. If no
                        // input buffer frees up within 10 ms, the loop breaks and the rest waits
                        // in pendingOutIdx.
                        int eIn = encoder.dequeueInputBuffer(10_000);
                        if (eIn < 0) break;
                        ByteBuffer eBuf = encoder.getInputBuffer(eIn);
                        ((Buffer) eBuf).clear();
                        // The limit and position window makes put copy exactly chunk bytes from
                        // the current offset. An 8192-byte PCM buffer with 4096-byte encoder
                        // inputs is sent as two chunks, at offsets 0 and 4096.
                        int chunk = Math.min(decInfo.size, eBuf.capacity());
                        ((Buffer) outBuf).limit(decInfo.offset + chunk).position(decInfo.offset);
                        eBuf.put(outBuf);

                        // Timestamps are shifted so the clip starts near zero: with startMs =
                        // 5000, a sample at 5,020,000 µs becomes 20,000 µs. Every chunk of the
                        // same decoder buffer gets the same timestamp.
                        long ptsUs = decInfo.presentationTimeUs - startUs; // shift for muxer
                        // End of stream is flagged only on the chunk that finishes the decoder's
                        // final buffer.
                        encoder.queueInputBuffer(eIn, 0, chunk, ptsUs,
                                eosFlag && chunk == decInfo.size ?
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (callback != null) {
                            long curSec = ptsUs / 1_000_000;
                            // Progress is sent once per new whole second of output time, up to
                            // durationSec. The second count goes to callback.a.
                            if (curSec != lastPctSec && curSec <= durationSec) {
                                callback.a("Encoding...", (int) curSec);
                                lastPctSec = curSec;
                            }
                        }

                        decInfo.offset += chunk;
                        decInfo.size   -= chunk;
                    }

                    // The decoder buffer is returned only once it has been fully copied. Only then
                    // is its end-of-stream flag recorded, so no trailing PCM is lost.
                    if (decInfo.size == 0) {
                        decoder.releaseOutputBuffer(outIdx, false);
                        pendingOutIdx = -1;
                        if (eosFlag) decEOS = true;
                    }
                }
            }

            // ---------- send EOS to encoder once ----------
            if (decEOS && !encEOS && !eosSentToEnc && encoder != null) {
                // If the decoder's last buffer was empty, the copy loop never ran and no end of
                // stream reached the encoder. This block sends one as a separate empty buffer, and
                // eosSentToEnc stops it from repeating.
                int eIn = encoder.dequeueInputBuffer(10_000);
                if (eIn >= 0) {
                    encoder.queueInputBuffer(eIn, 0, 0, decInfo.presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    eosSentToEnc = true;
                }
            }

            // ---------- drain encoder ----------
            if (encoder != null) {
                boolean drain = true;
                while (drain) {
                    // A zero timeout polls without waiting, and the inner loop keeps going until
                    // no output is ready.
                    int eIdx = encoder.dequeueOutputBuffer(encInfo, 0);
                    switch (eIdx) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            // The track is added and the muxer started at the encoder's first
                            // format change. Any output that arrives before that is not written,
                            // because of the muxerStarted check below.
                            if (!muxerStarted) {
                                muxTrack = muxer.addTrack(encoder.getOutputFormat());
                                muxer.start(); // now ready (track added)
                                muxerStarted = true;
                            }
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            drain = false;
                            break;
                        default:
                            if (eIdx >= 0) {
                                ByteBuffer encBuf = encoder.getOutputBuffer(eIdx);
                                if (encInfo.size > 0 && muxerStarted) {
                                    ((Buffer) encBuf).position(encInfo.offset)
                                          .limit(encInfo.offset + encInfo.size);
                                    muxer.writeSampleData(muxTrack, encBuf, encInfo);
                                    framesWritten++;
                                }
                                // The encoder's end of stream is recorded even from an empty
                                // buffer, which is what ends the outer loop.
                                encEOS |= (encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                encoder.releaseOutputBuffer(eIdx, false);
                            }
                    }
                }
            }
        }
        // The encoder created inside this method is released here. releaseAll ignores the null
        // arguments.
        releaseAll(null, null, encoder, null);
        // If no AAC frame was written, the IOException reaches extractAudioClip, which reports it
        // as a failure. In that case muxer.stop is not called.
        if (framesWritten == 0) {
            throw new IOException("No AAC frames reached muxer – aborting.");
        }
        if (muxerStarted) {
            muxer.stop();
        }
        // muxer.release() and decoder.release() handled by caller
    }

    /**
     * The ByteBuffer path converts each bitmap to I-420 at 30 fps and queues it until the
     * timestamps reach the audio duration. It drains encoded video into the muxer and copies one
     * compressed audio sample per loop iteration. The muxer and codec are always released on exit.
     */
    private static void encodeSlidesWithBuffers(ComposeRequest request,
                                                long audioDurationUs,
                                                int frameRate,
                                                MediaFormat audioFormat,
                                                MediaExtractor audioExt,
                                                MediaCodec videoCodec,
                                                MediaMuxer muxer) throws IOException {
        /*  --- ByteBuffer path: convert Bitmap → I-420 and queue to MediaCodec ---  */
        try {
            ClipList   slides = request.c();
            // 1. Determine frame size, slice geometry and buffer capacity from the encoder
            MediaFormat outFmt = videoCodec.getInputFormat();
            // These are the 16-aligned sizes from createVideoFormat, so bitmaps are scaled to them
            // and the frames need no letterboxing.
            int w = outFmt.getInteger(MediaFormat.KEY_WIDTH);
            int h = outFmt.getInteger(MediaFormat.KEY_HEIGHT);
            // If the encoder doesn't report a stride or slice height, the width and height are
            // used, giving tightly packed planes.
            int stride = outFmt.containsKey(MediaFormat.KEY_STRIDE) ?
                    outFmt.getInteger(MediaFormat.KEY_STRIDE) :
                    w;
            int sliceHeight = outFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ?
                    outFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT) :
                    h;
            // Required I-420 size for this stride / slice
            int frameSize = stride * sliceHeight * 3 / 2; // Y + U + V
            // 2. Verify that the first input buffer is big enough
            int youtInIdx = videoCodec.dequeueInputBuffer(-1);
            // The first input buffer is dequeued with an infinite wait only to check its capacity.
            // Its index is kept in youtInIdx and used for the first frame, so the buffer isn't
            // lost. A buffer that is too small throws, and on the fallback pass that becomes the
            // final error.
            ByteBuffer youtInBuf = videoCodec.getInputBuffer(youtInIdx);
            int capacity = youtInBuf.capacity();
            if (capacity < frameSize) {
                throw new IOException("Encoder input buffer too small (" + capacity + " < " + frameSize + ")");
            }
            // 3. Prepare first image; slide end time is kept in microseconds
            Bitmap[] bitmaps = loadScaledBitmaps(slides, w, h);
            // Slide durations are in milliseconds. nextImgUs is the running end time of the
            // current slide in microseconds.
            int imgIdx = 0;
            Bitmap bmp = bitmaps[imgIdx];
            long imgDurMs = slides.get(imgIdx).a();
            long nextImgUs = imgDurMs * 1000L;
            // ------------------------------------------------------------------
            // Prepare mux tracks and buffers
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            // This 256 KiB direct buffer holds one compressed audio sample at a time.
            ByteBuffer sampleBuf = ByteBuffer.allocateDirect(256 * 1024); // audio sample buffer
            int videoTrack = -1, audioTrack = -1;
            // With 30 fps this is 33,333 µs after integer division, so 30 frames cover 999,990 µs.
            final long frameDurationUs = 1_000_000L / frameRate;
            long presentationTimeUs = 0; // total video duration counter
            boolean audioDone = false, videoDone = false, muxerStarted = false;
            Log.i("AB-MediaComposer", "Processing slideshow video via buffers (I-420)");
            boolean videoInputDone = false;
            while ((!videoDone || !audioDone)) {
                // ---- VIDEO ----
                if (!videoDone && !videoInputDone) {
                    // The index saved from the capacity check is used once, then cleared so later
                    // frames dequeue normally with a 10 ms timeout.
                    int inIdx = (youtInIdx >= 0) ? youtInIdx : videoCodec.dequeueInputBuffer(10_000);
                    youtInIdx = -1;
                    if (inIdx >= 0) {
                        ByteBuffer buf = videoCodec.getInputBuffer(inIdx);
                        ((Buffer) buf).clear();
                        convertBitmapToYuv(bmp, buf, stride, sliceHeight);
                        // Each queued frame is a full stride×sliceHeight×3/2 I-420 image stamped
                        // with the running timestamp.
                        videoCodec.queueInputBuffer(inIdx, 0, frameSize, presentationTimeUs, 0);
                        presentationTimeUs += frameDurationUs;
                        // At most one slide changes per frame, and the last slide stays up until
                        // the audio ends. With durations of 2000 and 3000 ms, slide 0 fills frames
                        // 0–60, because the timestamp only passes 2,000,000 µs after the 61st
                        // frame. nextImgUs then becomes 5,000,000.
                        if (presentationTimeUs >= nextImgUs && imgIdx + 1 < slides.size()) {
                            ++imgIdx;
                            bmp = bitmaps[imgIdx]; // When this line is run, a new bitmap begins to be used
                            imgDurMs = slides.get(imgIdx).a();
                            nextImgUs += imgDurMs * 1000L;
                        }
                        // End of stream goes in a separate empty buffer. If none is free within 10
                        // ms, the next iteration queues another frame and tries again.
                        if (presentationTimeUs >= audioDurationUs) {
                            int eosIdx = videoCodec.dequeueInputBuffer(10_000);
                            if (eosIdx >= 0) {
                                videoCodec.queueInputBuffer(eosIdx, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                videoInputDone = true;
                                // videoDone is set once the encoder outputs the end-of-stream buffer
                            }
                        }
                    }
                }
                // drain encoder until no output is ready
                boolean draining = true;
                while (draining) {
                    // The encoder is drained with a 10 ms timeout per step until it reports that
                    // no output is ready.
                    int outIdx = videoCodec.dequeueOutputBuffer(videoBufferInfo, 10_000);
                    switch (outIdx) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // Both tracks are added at the first video format change, because
                            // MediaMuxer needs every track before start. The audio track uses the
                            // source format, since its samples are copied without re-encoding.
                            videoTrack = muxer.addTrack(videoCodec.getOutputFormat());
                            audioTrack = muxer.addTrack(audioFormat);
                            muxer.start();
                            muxerStarted = true;
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            draining = false;
                            break;
                        default:
                            if (outIdx >= 0) {
                                // Output that arrives before the muxer starts, or that is empty,
                                // is released without being written.
                                if (videoBufferInfo.size > 0 && muxerStarted) {
                                    ByteBuffer outBuf = videoCodec.getOutputBuffer(outIdx);
                                    muxer.writeSampleData(videoTrack, outBuf, videoBufferInfo);
                                }
                                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    videoDone = true;
                                }
                                videoCodec.releaseOutputBuffer(outIdx, false);
                            }
                    }
                }
                // Audio samples are copied to the muxer without re-encoding
                if (!audioDone && muxerStarted) {
                    // MediaExtractor → MediaMuxer
                    ((Buffer) sampleBuf).clear();
                    // One audio sample is copied per loop iteration, interleaved with video
                    // output. Timestamps come from the source, and negative values are clamped to
                    // 0. Copying continues until the extractor runs out, even after video has
                    // ended.
                    int size = audioExt.readSampleData(sampleBuf, 0);
                    if (size < 0) {
                        audioDone = true;
                    } else {
                        audioBufferInfo.set(
                                0,
                                size,
                                Math.max(0, audioExt.getSampleTime()),
                                audioExt.getSampleFlags());
                        ((Buffer) sampleBuf).limit(size);
                        muxer.writeSampleData(audioTrack, sampleBuf, audioBufferInfo);
                        audioExt.advance();
                    }
                }
            } // while
            // finalize
            if (muxerStarted)
                muxer.stop();
        } finally {
            // The finally block releases the muxer and codec even when an exception escapes.
            // muxer.stop is reached only on the normal path.
            releaseMuxerAndCodec(muxer, videoCodec, null);
        }
    }

    /**
     * The Surface path draws each bitmap through the writer, stamps a timestamp and submits it,
     * once per frame, while the timestamp is below the audio duration. It polls one encoder output
     * per iteration and copies one audio sample per iteration once the muxer has started.
     */
    private static void encodeSlidesWithSurface(ComposeRequest request,
                                                long audioDurationUs,
                                                int frameRate,
                                                MediaFormat audioFormat,
                                                MediaExtractor audioExt,
                                                MediaCodec videoCodec,
                                                SurfaceFrameWriter surfaceWriter,
                                                MediaMuxer muxer) {
        /* --- Surface path: same audio logic, but draw Bitmap into input Surface --- */
        try {
            ClipList   slides = request.c();
            MediaFormat inputFormat = videoCodec.getInputFormat();
            // Bitmaps are scaled to the encoder's 16-aligned input size so they fill the Surface.
            Bitmap[] bitmaps = loadScaledBitmaps(slides,
                    inputFormat.getInteger(MediaFormat.KEY_WIDTH),
                    inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            int imgIdx = 0;
            Bitmap bmp = bitmaps[imgIdx];
            // Prepare mux tracks and buffers
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer sampleBuf = ByteBuffer.allocateDirect(256 * 1024); // audio sample buffer
            int videoTrack = -1, audioTrack = -1;
            final long frameDurationUs = 1_000_000L / frameRate;
            long presentationTimeUs = 0;
            boolean audioDone = false, videoDone = false, muxerStarted = false;
            Log.i("AB-MediaComposer", "Processing slideshow video using Surface...");

            long slideOffSetMs = 0; // start time of the current slide (ms)
            // With a single slide, the end is Long.MAX_VALUE and the slide never changes.
            // Otherwise it is the end of slide 0: 2000 ms gives 2,000,000 µs.
            long nextSlideUs = (slides.size() > 1)
                    ? (slideOffSetMs + slides.get(0).a()) * 1000L : Long.MAX_VALUE;
            while (!videoDone || !audioDone) {
                // ---------- VIDEO ----------
                if (!videoDone) {
                    // Frames are drawn while the timestamp is below the audio duration. For 10 s
                    // of audio at 33,333 µs per frame, that is 301 frames.
                    if (presentationTimeUs < audioDurationUs) {
                        // Time to switch to next bitmap?
                        if (presentationTimeUs >= nextSlideUs) {
                            // slideOffSetMs moves to the start of the new slide, and nextSlideUs
                            // to its end. With durations 2000, 3000 and 4000 ms, the first change
                            // sets the offset to 2000 and the end to 5,000,000. The second change
                            // reaches the last slide, whose end is MAX_VALUE, so imgIdx never
                            // passes the last bitmap.
                            slideOffSetMs += slides.get(imgIdx).a();
                            ++imgIdx;
                            bmp = bitmaps[imgIdx];
                            // update boundary: end of the slide now shown
                            nextSlideUs = (imgIdx + 1 < slides.size())
                                    ? (slideOffSetMs + slides.get(imgIdx).a()) * 1000L
                                    : Long.MAX_VALUE;
                        }

                        // Render current bitmap into Surface
                        surfaceWriter.c(bmp);

                        // Stamp PTS (ns) on the EGL frame
                        surfaceWriter.f(presentationTimeUs * 1000L);

                        // Submit the frame
                        surfaceWriter.g();

                        presentationTimeUs += frameDurationUs;
                    } else {
                        // Surface input has no input buffers, so end of stream is signalled on the
                        // codec itself.
                        videoCodec.signalEndOfInputStream();
                        videoDone = true;
                    }
                }

                // ---------- drain encoder ----------
                int outIdx = videoCodec.dequeueOutputBuffer(videoBufferInfo, 0);
                // Only one output buffer is polled per iteration, with no wait, unlike the buffer
                // path, which drains until nothing is ready.
                switch (outIdx) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Both tracks are added before start for the same reason as in the buffer
                        // path; audio keeps its source format.
                        videoTrack  = muxer.addTrack(videoCodec.getOutputFormat());
                        audioTrack  = muxer.addTrack(audioFormat);
                        muxer.start();
                        muxerStarted = true;
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        if (outIdx >= 0) {
                            if (videoBufferInfo.size > 0 && muxerStarted) {
                                ByteBuffer encBuf = videoCodec.getOutputBuffer(outIdx);
                                ((Buffer) encBuf).position(videoBufferInfo.offset);
                                ((Buffer) encBuf).limit(videoBufferInfo.offset + videoBufferInfo.size);
                                muxer.writeSampleData(videoTrack, encBuf, videoBufferInfo);
                            }
                            videoCodec.releaseOutputBuffer(outIdx, false);
                            if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                videoDone = true;
                            }
                        }
                }

                // ---------- copy audio sample ----------
                if (!audioDone && muxerStarted) {
                    ((Buffer) sampleBuf).clear();
                    // The audio copy works as in the buffer path: it starts only after the muxer
                    // starts and ends when readSampleData returns a negative size.
                    int size = audioExt.readSampleData(sampleBuf, 0);
                    if (size < 0) {
                        audioDone = true;
                    } else {
                        audioBufferInfo.set(0, size,
                                Math.max(0, audioExt.getSampleTime()),
                                audioExt.getSampleFlags());
                        ((Buffer) sampleBuf).limit(size);
                        muxer.writeSampleData(audioTrack, sampleBuf, audioBufferInfo);
                        audioExt.advance();
                    }
                }
            }

            if (muxerStarted) muxer.stop();
        } finally {
            // The writer is released after the muxer and codec.
            releaseMuxerAndCodec(muxer, videoCodec, surfaceWriter);
        }
    }

    /**
     * Computes lower-is-better ordering for known preferred encoders.
     */

    private static int indexOfEncoderMatch(String name, String[] prefixes) {
        // The prefixes are lowercase, so lowering the name makes the substring test
        // case-insensitive. The first matching index wins, and no match gives Integer.MAX_VALUE.
        String lowerName = name.toLowerCase(Locale.US);
        for (int i = 0; i < prefixes.length; i++) {
            if (lowerName.contains(prefixes[i])) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Safely releases all non-null components.
     */
    private static void releaseAll(MediaExtractor ex,
                           MediaCodec dec, MediaCodec enc,
                           MediaMuxer  mux) {
        // Each component is handled on its own. A stop() failure from a codec that was never
        // started or is already stopped is ignored, so release still runs. The muxer is released
        // without stop, which callers do themselves on success.
        if (ex  != null) ex.release();
        if (dec != null) {
            try { dec.stop(); } catch (IllegalStateException ignored) {}
            dec.release();
        }
        if (enc != null) {
            try { enc.stop(); } catch (IllegalStateException ignored) {}
            enc.release();
        }
        if (mux != null) mux.release();
    }

    private static void releaseMuxerAndCodec(MediaMuxer mux, MediaCodec enc, SurfaceFrameWriter sfw) {
        if (mux != null) mux.release();
        if (enc != null) {
            // The finally block releases the codec even if stop throws something other than
            // IllegalStateException; that exception still propagates after the release.
            try { enc.stop(); }
            catch (IllegalStateException ignored) {}
            finally { enc.release(); }
        }
        if (sfw != null) sfw.e();
    }

    /**
     * Only the first track whose MIME starts with "audio/" is used. Selecting it is what lets
     * readSampleData return that track's samples.
     */
    private static MediaFormat selectAudioTrack(MediaExtractor ex) throws IOException {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                ex.selectTrack(i);
                return f;
            }
        }
        throw new IOException("No audio track found in source file");
    }

    // *****************************************************
    // Video Encoder Helpers
    // *****************************************************

    private static MediaCodecInfo findAvcEncoder(boolean useSurfaceMode) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        MediaCodecInfo c2AvcEncoder = null;
        MediaCodecInfo bufferEncoder = null;
        MediaCodecInfo preferredSurfaceEncoder = null;

        // A single pass over the list collects candidates only for the requested mode.
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder() || !supportsMimeType(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC)) {
                continue;
            }

            String codecName = codecInfo.getName();
            if (useSurfaceMode) {
                if (!isUsableHardwareEncoder(codecInfo)) {
                    continue;
                }
                // The first hardware candidate is kept unless a later one ranks better in
                // isPreferredEncoder.
                if (preferredSurfaceEncoder == null || isPreferredEncoder(codecName, preferredSurfaceEncoder.getName())) {
                    preferredSurfaceEncoder = codecInfo;
                }
                continue;
            }

            // Buffer mode prefers the platform software AVC encoders.
            if ("c2.android.avc.encoder".equalsIgnoreCase(codecName)) {
                c2AvcEncoder = codecInfo;
            } else if ("OMX.google.h264.encoder".equals(codecName)) {
                bufferEncoder = codecInfo;
            }
        }

        if (useSurfaceMode) {
            // This may be null, in which case encodeVideoWithFallback moves on to buffer mode.
            return preferredSurfaceEncoder;
        }
        if (c2AvcEncoder != null) {
            return c2AvcEncoder;
        }
        if (bufferEncoder != null) {
            return bufferEncoder;
        }

        // If neither named encoder exists, the first AVC encoder in list order that lists
        // YUV420Flexible input is used.
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (!codecInfo.isEncoder() ||
                    !supportsMimeType(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC) ||
                    !supportsColorFormat(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC,
                            CodecCapabilities.COLOR_FormatYUV420Flexible)) {
                continue;
            }

            return codecInfo;
        }

        return null;
    }

    private static boolean supportsColorFormat(MediaCodecInfo codecInfo, String mimeType, int colorFormat) {
        try {
            // Any Throwable, for example from asking about a type the codec doesn't support,
            // counts as the colour format being unsupported.
            CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            for (int supportedColorFormat : capabilities.colorFormats) {
                if (supportedColorFormat == colorFormat) {
                    return true;
                }
            }
        } catch (Throwable e){
        }
        return false;
    }

    private static boolean supportsMimeType(MediaCodecInfo codecInfo, String mimeType) {
        // Types are compared ignoring case, so the codec's reported spelling of the MIME type
        // doesn't matter.
        String[] supportedTypes = codecInfo.getSupportedTypes();
        for (String type : supportedTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

}
