// Stand-in for the obfuscated zip library's FileHeader (net.a.a.e.f, zip4j-like): one entry of a
// net.a.a.a.d archive.
package net.a.a.e;

public class f {
    private final String name;
    private final long size;
    private final long crc;

    public f(String name, long size, long crc) {
        this.name = name;
        this.size = size;
        this.crc = crc;
    }

    /** the entry's name (its path inside the archive) */
    public String j() {
        return name;
    }

    /** the uncompressed size */
    public long e() {
        return size;
    }

    /** the CRC-32 of the uncompressed data */
    public long b() {
        return crc;
    }
}
