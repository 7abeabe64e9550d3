// Stand-in for the obfuscated zip library's entry input stream (net.a.a.d.f, zip4j-like): the
// uncompressed data of one entry. available() is the number of bytes still to come (the callers
// use it as the response length); close() also releases the archive file it was read from.
package net.a.a.d;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class f extends InputStream {
    private final InputStream in;
    private final Closeable owner;
    private long remaining;

    public f(InputStream in, long size, Closeable owner) {
        this.in = in;
        this.remaining = Math.max(size, 0);
        this.owner = owner;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        if (skipped > 0) {
            count(skipped);
        }
        return skipped;
    }

    @Override
    public int available() {
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    private void count(long n) {
        remaining = Math.max(remaining - n, 0);
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            if (owner != null) {
                owner.close();
            }
        }
    }
}
