/*
 * Receives bytes from a Buffer; close and flush declare no checked IOException.
 */
package okio;

import java.io.Closeable;
import java.io.Flushable;

public interface DataSink extends Closeable, Flushable {

    @Override
    void close();

    @Override
    void flush();

    Timeout timeout();

    void write(Buffer buffer, long byteCount);
}
