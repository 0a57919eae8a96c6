/*
 * Reads bytes into a Buffer, with a timeout and closing.
 */
package bytebuffer;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {
    @Override
    void close() throws IOException;

    long read(Buffer buffer, long byteCount);

    Timeout timeout();
}
