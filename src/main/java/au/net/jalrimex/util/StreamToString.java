package au.net.jalrimex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream into a String.
 */
public class StreamToString {

    private StreamToString() {
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     *
     * @param is the stream to read
     * @return the stream's content
     * @throws IOException when the stream cannot be read
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
