/*
 * Opens a book archive either straight from a file or, when a pass phrase is given, by decrypting
 * a block stored inside the file and opening the plaintext as the archive. After open, entries can
 * be looked up by URI-decoded path and read as UTF-8 text, as a stream, or as a size. Errors are
 * printed rather than thrown, so callers check isOpen or get null, empty or zero results.
 */
package com.taldatra.util;

import android.net.Uri;

import com.tordenex.tracking.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class EncryptedBookReader {

	private net.a.a.a.d archive = null;
	private List<net.a.a.e.f> entries;
	private String magicHeader = "OPCPLT_V001";
	static String keyHex = "68756D68616E68696E64757374616E69";
	static String pbkdfAlgorithm = "PBKDF2WithHmacSHA1";
	private String ivHex = "68756D68616E68696E64757374616E69";

	public void open(String bookFile,String passwd)
	{

		// An empty pass phrase means the file is opened directly as an archive without decryption.
		if(passwd.equals("")){
			try
			{
				if(archive!=null)
				{
					archive = null;
				}
				archive = new net.a.a.a.d(bookFile);
				entries = archive.a();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		else{
			loadEncrypted(bookFile, passwd);
		}

	}

	public Boolean isOpen()
	{
		return archive != null;
	}

	public String readText(String path)
	{
		int length = 0;
		StringBuffer buffer =new StringBuffer();
		InputStream is = null;
		try
		{
			char[] buff = null;
			net.a.a.e.f entry = findEntry(path);
			is = archive.a(entry);
			// Any exception is printed, and whatever text had been appended by then is returned,
			// so a failure yields a partial or empty string.
			length	= (int) (entry.e());
			InputStreamReader iReader = new InputStreamReader(is,"UTF-8");
			// an empty entry still needs a non-empty buffer, or read() never reaches -1
			buff = new char[Math.max(length, 1)];
			int len = 0 ;
			while (-1 != (len = iReader.read(buff))){
				buffer.append(buff,0,len);
			}
			is.close();

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			FileUtils.closeQuietly(is);
		}

		return buffer.toString();
	}

	public InputStream openStream(String entryPath)
	{
		if(entryPath.contains("//")){
			// Every doubled slash is replaced: "a//b" becomes "a/b", while "a///b" becomes "a//b".
			entryPath = entryPath.replace("//", "/");
		}
		InputStream xis = null;
		net.a.a.d.f xis2 = null;
		try
		{
			net.a.a.e.f entry = findEntry(entryPath);
			if(archive!=null){
				xis2 = archive.a(entry);
			}

			// Returns null when no archive is open or when the lookup throws.
			return xis2;
		}catch(net.a.a.c.a_2 e){
			e.printStackTrace();
		}
		return xis;
	}

	public net.a.a.e.f findEntry(String singleItem){
		// Percent-escapes are decoded first, so "my%20page.html" is matched as "my page.html".
		String path = Uri.decode(singleItem);
		Boolean isPresent = false;
		net.a.a.e.f entry = null;
		try
		{
			// Linear scan that stops at the first exact match. If entries is null, the
			// NullPointerException is caught and the method returns null.
			for(int i=0;i<entries.size();i++)
			{
				entry = entries.get(i);
				if(entry.j().equals(path))
				{
					isPresent = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(isPresent)
		{
			return entry;
		}
		else
		{
			return null;
		}
	}

	private void loadEncrypted(String bookPath, String passPhrase)
	{
		RandomAccessFile bookFile = null;
		try
		{
			Key key = deriveKey(passPhrase);
			bookFile = new RandomAccessFile(bookPath, "r");
			// Scans backward one byte at a time from the last header-length window of the file.
			// For a 1000-byte file ending in the header followed by "500", the header is found at
			// 986, iv_offset becomes 997, and the text "500" is read from there.
			long offset = bookFile.length() - magicHeader.getBytes().length;
			long iv_offset = 0;
			while(true) {
				// Scan back from the end of the file until the header is found.
				iv_offset = offset - 1;
				bookFile.seek(offset);
				// checkMagic advances the file pointer, which is why the loop seeks before each
				// test.
				if(checkMagic(bookFile)) {
					iv_offset += magicHeader.getBytes().length + 1;
					break;
				}
				offset--;
			}

			// The text between the header and the end of the file holds the
			// offset where the encrypted data starts.
			String ivOffsetString;
			{
				byte[] buf = new byte[(int)(bookFile.length() - iv_offset)];
				bookFile.seek(iv_offset);
				bookFile.readFully(buf);
				ivOffsetString = new String(buf);
			}
			// Non-digit text throws NumberFormatException, which the outer catch prints.
			long ivOffset = Long.parseLong(ivOffsetString);

			// The ciphertext runs from the stored offset up to the byte before the header. In the
			// example above, that is 986 − 500 = 486 bytes starting at 500.
			byte[] ct = new byte[(int)(offset - 1 - ivOffset) + 1];
			bookFile.seek(ivOffset);
			bookFile.readFully(ct);
			bookFile.close();
			byte [] contents;
			try {

				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(hexToBytes(ivHex)));
				contents = c.doFinal(ct);

			} catch (Exception e) {
				// Fall back to plain AES keyed directly with the pass phrase.
				e.printStackTrace();
				// Used only when the CBC attempt throws; here the raw bytes of the pass phrase
				// serve as the AES key.
				Cipher c = Cipher.getInstance("AES");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(passPhrase.getBytes(), "AES"));
				contents = c.doFinal(ct);
			}

			InputStream is = new ByteArrayInputStream(contents);
			net.a.a.a.b_2 zipStream = new net.a.a.a.b_2(is);
			zipStream.a(contents.length);
			// An archive left from an earlier open is kept, and only entries is refreshed.
			if(archive == null)
			{
				archive = new net.a.a.a.d(zipStream, new File(bookPath));
			}
			entries = archive.a();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			FileUtils.closeQuietly(bookFile);
		}
	}

	private static byte[] hexToBytes(String hex) {
		try {
			return Hex.decodeHex(hex.toCharArray());
		}catch(DecoderException e) { throw new IllegalStateException(e); }
	}

	private static Key deriveKey(String passPhrase) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory fact = SecretKeyFactory.getInstance(pbkdfAlgorithm);
		// PBKDF2 with HMAC-SHA1, the decoded keyHex as salt, 1000 iterations and a 128-bit output,
		// which becomes the AES key.
		PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), hexToBytes(keyHex),1000, 128);
		Key key = new SecretKeySpec(fact.generateSecret(spec).getEncoded(), "AES");
		return key;
	}

	private boolean checkMagic(RandomAccessFile open) throws IOException
	{
		// Reads header-length bytes from the current file position and compares them to the header
		// ignoring case.
		byte [] buf = new byte[magicHeader.getBytes().length];
		open.readFully(buf, 0, buf.length);
		String actualMagic = new String(buf);
		return actualMagic.equalsIgnoreCase(magicHeader);
	}

	public int getEntrySize(String singleItem)
	{
		net.a.a.e.f entry = findEntry(singleItem);
		if(entry!=null){
			return (int)entry.e();
		}
		// Returns 0 when the entry is missing; otherwise the size is cast to int.
		return 0;

	}

	public void close()
	{
		if(archive!=null)
		{
			try
			{
				// Only the reference is dropped; nothing is explicitly closed here.
				archive = null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


}
