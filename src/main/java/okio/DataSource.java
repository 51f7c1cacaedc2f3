/*
 * Reads bytes into a Buffer; close declares no checked exception.
 */
package okio;

import java.io.Closeable;

public interface DataSource extends Closeable {

    @Override
    void close();

    long read(Buffer sink, long byteCount);

    Timeout timeout();
}
