// Stand-in for the obfuscated zip library's ZipFile (net.a.a.a.d, zip4j-like), over java.util.zip.
// An archive is either a file (java.util.zip.ZipFile reads it) or, through b_2, a whole archive
// held in memory (its central directory is read here; entries are stored or deflated).
// Extraction refuses entries whose path would leave the target directory.
package net.a.a.a;

import net.a.a.c.a_2;
import net.a.a.e.f;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a zip archive either from a file path, through java.util.zip.ZipFile, or from bytes
 * drained out of a b_2, whose central directory it parses itself and whose entries must be stored
 * or deflated. a() lists the entries once and caches the list. For an archive in memory, that
 * listing also records each entry's method, compressed size and data offset, keyed by the identity
 * of the f it returns, so a(f) finds only entries from that list. For a file, a(f) opens a ZipFile
 * on each call, and that ZipFile is closed when the returned stream closes. a(String) checks every
 * entry's canonical path against the target directory before it writes any file.
 */
public class d {
    private final File file;
    /** the whole archive when opened from a b_2, else null */
    private final byte[] data;
    private List<f> headers;
    /** for an archive in memory: entry -> {method, compressed size, offset of its data} */
    private final Map<f, long[]> places = new IdentityHashMap<>();

    public d(String path) throws a_2 {
        if (path == null || path.length() == 0) {
            throw new a_2("no zip file path");
        }
        this.file = new File(path);
        this.data = null;
    }

    /** Opens the archive held by stream; file is the file it came from. */
    public d(b_2 stream, File file) throws a_2 {
        this.file = file;
        try {
            this.data = stream.readArchive();
        } catch (IOException e) {
            throw new a_2("cannot read zip stream for " + file, e);
        }
    }

    /** The archive's entries. */
    public synchronized List<f> a() throws a_2 {
        if (headers == null) {
            headers = Collections.unmodifiableList(data != null ? readCentralDirectory() : readFileEntries());
        }
        return headers;
    }

    /** A stream over the uncompressed data of entry. */
    public net.a.a.d.f a(f entry) throws a_2 {
        if (entry == null) {
            throw new a_2("file header is null");
        }
        if (data != null) {
            a();
            long[] place = places.get(entry);
            if (place == null) {
                throw new a_2("no such entry in this archive: " + entry.j());
            }
            return new net.a.a.d.f(openInMemory(place), entry.e(), null);
        }
        ZipFile zip = openZipFile();
        try {
            ZipEntry zipEntry = zip.getEntry(entry.j());
            if (zipEntry == null) {
                throw new a_2("no such entry in " + file + ": " + entry.j());
            }
            return new net.a.a.d.f(zip.getInputStream(zipEntry), entry.e(), zip);
        } catch (IOException | RuntimeException | a_2 e) {
            closeQuietly(zip);
            if (e instanceof a_2) {
                throw (a_2) e;
            }
            throw new a_2("cannot read " + entry.j() + " from " + file, e);
        }
    }

    /** Extracts every entry under destDir. */
    public void a(String destDir) throws a_2 {
        List<f> entries = a();
        File dest = new File(destDir);
        List<File> targets = new ArrayList<>();
        try {
            String root = dest.getCanonicalPath();
            for (f entry : entries) {
                File target = new File(dest, entry.j());
                String path = target.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new a_2("entry lies outside the target directory: " + entry.j());
                }
                targets.add(target);
            }
        } catch (IOException e) {
            throw new a_2("cannot resolve " + destDir, e);
        }

        ZipFile zip = data == null ? openZipFile() : null;
        try {
            for (int i = 0; i < entries.size(); i++) {
                f entry = entries.get(i);
                File target = targets.get(i);
                if (isDirectory(entry.j())) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new a_2("cannot create " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new a_2("cannot create " + parent);
                }
                InputStream in = zip != null ? zip.getInputStream(zip.getEntry(entry.j())) : a(entry);
                try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = source.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            throw new a_2("cannot extract " + file + " to " + destDir, e);
        } finally {
            closeQuietly(zip);
        }
    }

    private static boolean isDirectory(String name) {
        return name.endsWith("/") || name.endsWith("\\");
    }

    private ZipFile openZipFile() throws a_2 {
        if (!file.exists()) {
            throw new a_2("zip file does not exist: " + file);
        }
        try {
            return new ZipFile(file);
        } catch (IOException e) {
            throw new a_2("cannot open zip file " + file, e);
        }
    }

    private static void closeQuietly(ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
    }

    private List<f> readFileEntries() throws a_2 {
        ZipFile zip = openZipFile();
        try {
            List<f> list = new ArrayList<>();
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                list.add(new f(entry.getName(), entry.getSize(), entry.getCrc()));
            }
            return list;
        } catch (RuntimeException e) {
            throw new a_2("cannot read the entries of " + file, e);
        } finally {
            closeQuietly(zip);
        }
    }

    // --- archive in memory -----------------------------------------------------------------------

    private static final int END_SIG = 0x06054b50;
    private static final int CENTRAL_SIG = 0x02014b50;
    private static final int LOCAL_SIG = 0x04034b50;

    private List<f> readCentralDirectory() throws a_2 {
        int end = -1;
        for (int p = data.length - 22; p >= 0 && p >= data.length - 22 - 0xFFFF; p--) {
            if (u32(p) == END_SIG) {
                end = p;
                break;
            }
        }
        if (end < 0) {
            throw new a_2("not a zip archive: " + file);
        }
        int count = u16(end + 10);
        long p = u32(end + 16);
        List<f> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int at = checked(p, 46);
            if (u32(at) != CENTRAL_SIG) {
                throw new a_2("bad central directory in " + file);
            }
            int method = u16(at + 10);
            long crc = u32(at + 16);
            long compressed = u32(at + 20);
            long size = u32(at + 24);
            int nameLength = u16(at + 28);
            int extraLength = u16(at + 30);
            int commentLength = u16(at + 32);
            long local = u32(at + 42);
            String name = new String(data, checked(at + 46, nameLength), nameLength, StandardCharsets.UTF_8);

            int localAt = checked(local, 30);
            if (u32(localAt) != LOCAL_SIG) {
                throw new a_2("bad local header for " + name + " in " + file);
            }
            long start = localAt + 30L + u16(localAt + 26) + u16(localAt + 28);
            checked(start, compressed);
            if (method != 0 && method != 8) {
                throw new a_2("unsupported compression method " + method + " for " + name);
            }
            f entry = new f(name, size, crc);
            places.put(entry, new long[] { method, compressed, start });
            list.add(entry);
            p = at + 46L + nameLength + extraLength + commentLength;
        }
        return list;
    }

    private InputStream openInMemory(long[] place) {
        InputStream raw = new ByteArrayInputStream(data, (int) place[2], (int) place[1]);
        if (place[0] == 0) {
            return raw;
        }
        return new InflaterInputStream(raw, new Inflater(true), 8192) {
            private boolean eof;

            @Override
            protected void fill() throws IOException {
                if (eof) {
                    throw new EOFException("unexpected end of deflated data");
                }
                len = in.read(buf, 0, buf.length);
                if (len == -1) {
                    // raw inflate may want one byte past the data
                    buf[0] = 0;
                    len = 1;
                    eof = true;
                }
                inf.setInput(buf, 0, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                inf.end();
            }
        };
    }

    private int checked(long offset, long length) throws a_2 {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new a_2("corrupt zip archive: " + file);
        }
        return (int) offset;
    }

    private int u16(int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
    }

    private long u32(int p) {
        return (u16(p) | (long) u16(p + 2) << 16);
    }
}
