/*
 * Write side of buffered byte I/O: a DataSink that is also a WritableByteChannel, exposing its
 * Buffer, an OutputStream view and typed writes that return the sink so calls can be chained.
 */
package okio;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface BufferedDataSink extends DataSink, WritableByteChannel {

    BufferedDataSink write(byte[] array);

    OutputStream outputStream();

    @Override
    void flush();

    Buffer buffer();

    BufferedDataSink write(byte[] array, int start, int finish);

    long writeAll(DataSource dataSource);

    BufferedDataSink outputBuffer();

    BufferedDataSink emitCompleteSegments();

    BufferedDataSink writeInt(int i);

    BufferedDataSink writeShort(int i);

    BufferedDataSink writeUtf8(String string);

    BufferedDataSink writeHexadecimalLong(long l);

    BufferedDataSink writeDecimalLong(long l);

    BufferedDataSink writeByte(int i);

    BufferedDataSink writeByteString(ByteString byteString);

    Buffer emit();
}
