/*
 * Read side of buffered byte I/O: a DataSource that is also a ReadableByteChannel, offering typed
 * reads, peeking, range checks, option selection and an InputStream view. Several reads declare
 * EOFException, the standard signal that input ended before the requested value was complete.
 */
package okio;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedDataSource extends DataSource, ReadableByteChannel {

    byte[] readByteArray(long l);

    long readAll(DataSink dataSink);

    void require(long l);

    long readDecimalLong() throws EOFException;

    InputStream inputStream();

    int select(Options strings);

    Buffer buffer();

    Buffer bufferCopy();

    ByteString readByteString(long l);

    byte[] readByteArray();

    boolean exhausted();

    void readFully(Buffer data, long byteCount) throws EOFException;

    long readHexadecimalUnsignedLong() throws EOFException;

    String readUtf8Line(long l);

    BufferedDataSource peek();

    boolean rangeEquals(long l, ByteString byteString);

    byte readByte();

    void readFully(byte[] bytes) throws EOFException;

    int readInt();

    long readLong() throws EOFException;

    short readShort() throws EOFException;

    String readString(Charset charset);

    void skip(long l);

    ByteString readByteString();

    boolean request(long l);

    String readUtf8();
}
