/*
 * Builds an encrypted book file in a temporary folder and checks that EncryptedBookReader opens it
 * with the right pass phrase and refuses a wrong one. writeEncryptedBook zips a single
 * TOCData.json entry and encrypts the zip with AES/CBC/PKCS5Padding under a key derived from the
 * pass phrase. It then lays the file out as lead bytes, ciphertext, the reader's marker and the
 * decimal offset. Each test writes its own file, opens it with a fresh reader and checks isOpen,
 * readText and getEntrySize.
 */
package com.taldatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A book file in the reader's encrypted layout: the AES/CBC ciphertext of the zip, the marker, then
 * the decimal offset where the ciphertext starts. The key is derived from the pass phrase with the
 * reader's own salt, IV and iteration count, taken from the class itself.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedBookReaderTest {

	private static final String PASS = "test pass phrase";
	private static final String TOC = "[{\"id\":\"ch1\",\"title\":\"One\",\"url\":\"ch1.xhtml\",\"spines\":[\"s1\"]}]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a String field of EncryptedBookReader by reflection, so the test encrypts with the
	 * reader's own IV and marker rather than with copies of them.
	 */
	private static String field(Object owner, String name) throws Exception {
		Field f = EncryptedBookReader.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(owner);
	}

	private File writeEncryptedBook() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("OPS/TOCData.json"));
		out.write(TOC.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
		out.close();

		EncryptedBookReader reader = new EncryptedBookReader();
		byte[] salt = Hex.decodeHex(EncryptedBookReader.keyHex.toCharArray());
		byte[] iv = Hex.decodeHex(field(reader, "ivHex").toCharArray());
		// The salt is the reader's keyHex. With 1000 iterations and a 128-bit length the derived
		// key is 16 bytes, an AES-128 key.
		byte[] key = SecretKeyFactory.getInstance(EncryptedBookReader.pbkdfAlgorithm)
				.generateSecret(new PBEKeySpec(PASS.toCharArray(), salt, 1000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] ciphertext = cipher.doFinal(zip.toByteArray());

		// Four bytes come before the ciphertext, so the trailing offset is 4 rather than 0, and
		// the reader must use it to find where the ciphertext starts.
		byte[] lead = "lead".getBytes(StandardCharsets.US_ASCII);
		File book = tmp.newFile("978-1.epub");
		FileOutputStream file = new FileOutputStream(book);
		file.write(lead);
		file.write(ciphertext);
		file.write(field(reader, "magicHeader").getBytes(StandardCharsets.US_ASCII));
		// The offset is written as ASCII digits straight after the marker; for the 4 lead bytes
		// this is the single character "4".
		file.write(String.valueOf(lead.length).getBytes(StandardCharsets.US_ASCII));
		file.close();
		return book;
	}

	@Test
	public void opensTheEncryptedBookAndReadsAnEntry() throws Exception {
		File book = writeEncryptedBook();

		EncryptedBookReader reader = new EncryptedBookReader();
		reader.open(book.getPath(), PASS);

		assertTrue(reader.isOpen());
		assertEquals(TOC, reader.readText("OPS/TOCData.json"));
		// The size can be compared with the character count only because the TOC is ASCII, so its
		// UTF-8 bytes number the same as its characters.
		assertEquals(TOC.length(), reader.getEntrySize("OPS/TOCData.json"));
	}

	@Test
	public void aWrongPassPhraseDoesNotOpenTheBook() throws Exception {
		File book = writeEncryptedBook();

		EncryptedBookReader reader = new EncryptedBookReader();
		// A wrong pass phrase must fail inside open and leave the reader closed, because an
		// exception here would end the test before the assertion.
		reader.open(book.getPath(), "not the pass phrase");

		assertFalse(reader.isOpen());
	}
}
