/*
 * Stream with no data whose reads always return -1; EMPTY is shared.
 */
package cube.core;

import java.io.InputStream;

public class EmptyInputStream extends InputStream {
    public static final EmptyInputStream EMPTY = new EmptyInputStream();

    @Override
    public int read() {
        return -1;
    }
}
