package im.xinda.youdu.lib.xutils.util;

import java.io.Closeable;

public class IOUtils {
    /**
     * Closes without throwing; a null argument is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
