// Stand-in for the obfuscated zip library's archive stream (net.a.a.a.b_2): wraps a stream that
// holds a whole zip archive (EncryptedBookReader passes the decrypted book), so that
// net.a.a.a.d can open the archive from memory.
package net.a.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class b_2 {
    private final InputStream in;
    private long length = -1;

    public b_2(InputStream in) {
        this.in = in;
    }

    /** Sets the archive's length in bytes. */
    public void a(long length) {
        this.length = length;
    }

    /** Reads the archive: length bytes if set, else to the end of the stream. */
    byte[] readArchive() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length <= Integer.MAX_VALUE ? (int) length : 8192);
        byte[] buf = new byte[8192];
        long left = length >= 0 ? length : Long.MAX_VALUE;
        int n;
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
            out.write(buf, 0, n);
            left -= n;
        }
        in.close();
        return out.toByteArray();
    }
}
