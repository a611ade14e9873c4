/*
 * Reads an input stream to its end and returns all the bytes it gave as one array.
 */
package co.melvezo.melvezo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Only count bytes are copied, because a read may fill just part of the 4096-byte
            // buffer before end of stream.
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
