// Stand-in for the reader service's book packaging, which can't be had: it zips the sample EPUB
// tree under stubs/standin/data/book and encrypts it in the app's own book format (the one
// com.taldatra.util.EncryptedBookReader reads: ciphertext, the marker, then the decimal offset
// where the ciphertext starts), and encodes each book's pass phrase the way
// AppUtils.decodeXorBase64 decodes it. The cipher parameters are the reader's own, taken from
// EncryptedBookReader at run time; the XOR key is Constants.keyBytes.
package standin;

import com.taldatra.util.EncryptedBookReader;
import com.tordenex.tracking.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

final class BookFiles {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private BookFiles() {
    }

    /** A fresh random pass phrase for one book file. */
    static String newPassPhrase() {
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            pass.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return pass.toString();
    }

    /** The pass phrase as the bookshelf's encryptionKey: XOR with Constants.keyBytes, then Base64. */
    static String encodeKey(String passPhrase) {
        byte[] pass = passPhrase.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[pass.length];
        for (int i = 0; i < pass.length; i++) {
            out[i] = (byte) (pass[i] ^ Constants.keyBytes[i % Constants.keyBytes.length]);
        }
        return Base64.getEncoder().encodeToString(out);
    }

    /** The package document's path in the tree, from META-INF/container.xml. */
    static String packageDocPath(Path tree) throws IOException {
        String container = new String(Files.readAllBytes(tree.resolve("META-INF/container.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("full-path=\"([^\"]+)\"").matcher(container);
        if (!m.find()) {
            throw new IOException("no rootfile in " + tree.resolve("META-INF/container.xml"));
        }
        return m.group(1);
    }

    /** The tree as an EPUB zip: "mimetype" first and stored, the other files deflated. */
    static byte[] zipTree(Path tree) throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(tree)) {
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            Path mimetype = tree.resolve("mimetype");
            if (Files.exists(mimetype)) {
                byte[] bytes = Files.readAllBytes(mimetype);
                ZipEntry entry = new ZipEntry("mimetype");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
            for (Path file : files) {
                String name = tree.relativize(file).toString().replace('\\', '/');
                if (name.equals("mimetype")) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return buffer.toByteArray();
    }

    /** The zip in the app's encrypted book format, under the given pass phrase. */
    static byte[] encrypt(byte[] zip, String passPhrase) throws Exception {
        EncryptedBookReader reader = new EncryptedBookReader();
        Method deriveKey = EncryptedBookReader.class.getDeclaredMethod("deriveKey", String.class);
        Method hexToBytes = EncryptedBookReader.class.getDeclaredMethod("hexToBytes", String.class);
        Field ivHex = EncryptedBookReader.class.getDeclaredField("ivHex");
        Field magicHeader = EncryptedBookReader.class.getDeclaredField("magicHeader");
        deriveKey.setAccessible(true);
        hexToBytes.setAccessible(true);
        ivHex.setAccessible(true);
        magicHeader.setAccessible(true);

        Key key = (Key) deriveKey.invoke(null, passPhrase);
        byte[] iv = (byte[]) hexToBytes.invoke(null, (String) ivHex.get(reader));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cipher.doFinal(zip));
        out.write(((String) magicHeader.get(reader)).getBytes(StandardCharsets.US_ASCII));
        // the ciphertext starts at the beginning of the file
        out.write("0".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
