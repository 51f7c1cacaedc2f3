/*
 * Static helpers that read and write UTF-8 text files, plain or gzip-compressed, plus an abstract
 * reader API for subclasses. Writing joins lines, gzips them in memory, then copies the bytes to
 * the file in 1 KB chunks, with each chunk passed to NativeLoader before it is written. Reading
 * compressed input first reads the whole stream in chunks, passing each chunk to NativeLoader the
 * same way, and only then gunzips it. I/O errors are printed and turned into false, null or
 * partial results, never thrown. readContent() treats a file name with no dot as compressed when
 * it calls the subclass's readBuilder().
 */
package app.settings;

import app.html.StringUtils;

import org.renvaren.app.lib.common.nativeloader.NativeLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class TextFileIo {
    /**
     * Every line, including the last, ends with "\n"; a null list writes a compressed empty
     * string. Elements must be Strings.
     */
    public static boolean writeLines(List list, String outFileName) {
        StringBuilder str = new StringBuilder();

        if (list != null) {
            for (Object aList : list) {
                str.append((String) aList)
                        .append("\n");
            }
        }
        return writeCompressed(str.toString(), outFileName);
    }

    public static boolean writeCompressed(String str, String outFileName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // finish() completes the gzip data in baos before it is copied out; otherwise the byte
            // array would miss the end of the gzip stream.
            GZIPOutputStream gzos = new GZIPOutputStream(baos);
            gzos.write(str.getBytes("UTF-8"));
            gzos.finish();

            byte[] bytes = baos.toByteArray();
            gzos.close();

            FileOutputStream fos = new FileOutputStream(outFileName);
            InputStream is = new ByteArrayInputStream(bytes);

            byte[] buffer = new byte[1024];
            int available;

            // Copies in 1024-byte chunks; only the first "available" bytes of the buffer are
            // handed to NativeLoader and written.
            while ((available = is.read(buffer)) != -1) {
                NativeLoader.initialize(buffer,
                        available);
                fos.write(buffer,
                        0,
                        available);
            }
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isExtensionless(String fileName) {
        // Null gives false. "notes" gives true and "a.txt" gives false.
        return fileName != null && !fileName.contains(".");
    }

    /**
     * Appends "\n" after every line. On an I/O error it returns whatever was read before the
     * error, which can be empty.
     */
    public static StringBuilder readFileToBuilder(String filePath) {
        StringBuilder contentBuilder = new StringBuilder();
        try {
            FileInputStream fis = new FileInputStream(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis,
                    "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                contentBuilder.append(line)
                        .append("\n");
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentBuilder;
    }

    /**
     * Lines are returned without line terminators. An error gives the lines read so far.
     */
    public static List readFileLines(String filePath) {
        List lines = new ArrayList();
        try {
            FileInputStream fis = new FileInputStream(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis,
                    "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * The whole compressed input is buffered before gunzipping, so memory use grows with the file
     * size. The input stream is closed here. On any IOException, including bad gzip data, the
     * result is null.
     */
    public static String readGzipText(InputStream is) {
        String result = null;
        try {
            // Copy content of stream to an OutputStream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int available;

            while ((available = is.read(buf)) != -1) {
                // Runs on every raw chunk before buffering; gunzipping happens only after the
                // whole stream has been read.
                NativeLoader.initializeMobile(buf,
                        available);
                baos.write(buf,
                        0,
                        available);
            }
            is.close();

            // Get a ByteArrayInputStream from bytes array.
            byte[] bytes = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            GZIPInputStream gzis = new GZIPInputStream(bais);
            ByteArrayOutputStream unzipped = new ByteArrayOutputStream();

            // Read GZIPInputStream to a ByteArrayOutputStream.
            while ((available = gzis.read(buf)) != -1) {
                unzipped.write(buf,
                        0,
                        available);
            }

            // Convert ByteArrayOutputStream to a String and return it.
            bytes = unzipped.toByteArray();

            result = new String(bytes,
                    "UTF-8");
            gzis.close();
            baos.close();
            unzipped.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List readGzipLines(InputStream is) {

        String text = readGzipText(is);

        // Passes on the null from readGzipText() when reading failed.
        return text == null
                ?
                null
                :
                StringUtils.splitLines(text);
    }

    /**
     * A null or empty name gives null without reading. A name with no dot is read as compressed.
     */
    protected String readContent(String fileName) {
        String result = null;
        if (StringUtils.isNotEmpty(fileName)) {
            StringBuilder builder = readBuilder(fileName,
                    isExtensionless(fileName));

            if (builder != null) {
                result = builder.toString();
            }
        }
        return result;
    }

    public abstract StringBuilder readBuilder(String fileName, boolean compressed);

    public abstract String readText(String fileName);

    /**
     * A null text from readText() gives null and not an empty list.
     */
    public List readLines(String fileName) {

        String text = readText(fileName);

        return text == null
                ?
                null
                :
                StringUtils.splitLines(text);
    }

    public abstract List readListOf(String fileName, boolean compressed);
}
