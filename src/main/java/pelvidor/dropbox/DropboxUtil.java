/*
 * Wraps the Dropbox core SDK. A no-redirect OAuth flow obtains an access token, which is stored
 * encrypted in a per-user auth file. That token is read back to build a DbxClient for thumbnail,
 * download, chunked upload and delete calls. The DES ciphers are static and are set up by the
 * first constructor call; the app key and secret are held encrypted in Base64 and decrypted on
 * each use. attiva must run before conferma on the same instance, because conferma uses the flow
 * attiva creates, and every client call needs the auth file to exist.
 */
package pelvidor.dropbox;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxThumbnailFormat;
import com.dropbox.core.DbxThumbnailSize;
import com.dropbox.core.DbxWebAuthNoRedirect;
import com.dropbox.core.DbxWriteMode;

import it.tnx.commons.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;

public class DropboxUtil {

	/**
	 * c1 encrypts and d1 decrypts. Both are static, so all instances share them, and the
	 * constructor skips setup once c1 is set.
	 */
	static Cipher c1 = null;
	static Cipher d1 = null;
	static byte[] desKeyData = new byte[] { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };
	static SecretKeySpec secretKey = new SecretKeySpec(desKeyData, "DES");

	/**
	 * conferma writes this file with a FileWriter, which needs the .invoicex folder to already
	 * exist under the user's home.
	 */
	String authfile = System.getProperty("user.home") + File.separator
			+ ".invoicex" + File.separator + "dropbox.auth";
	File fauthfile = new File(authfile);

	DbxWebAuthNoRedirect webAuth = null;

	public DropboxUtil() {
		// inizializzazione
		if (c1 != null) {
			return;
		}
		try {
			c1 = Cipher.getInstance("DES");
			d1 = Cipher.getInstance("DES");
			secretKey = new SecretKeySpec(desKeyData, "DES");
			c1.init(Cipher.ENCRYPT_MODE, secretKey);
			d1.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (Exception err) {
			// Setup failures are only printed, and the constructor still completes.
			err.printStackTrace();
		}

	}

	/**
	 * The app info is built from the decrypted key and secret, and a no-redirect flow is started.
	 * The method returns the URL where the user gets an authorization code, and keeps the flow in
	 * webAuth for conferma.
	 */
	public String attiva() throws Exception {
		// fare attivazione chiedendo
		DbxAppInfo appInfo = new DbxAppInfo(getDropboxKey(), getDropboxSecret());

		String userLocale = Locale.getDefault().toString();
		DbxRequestConfig requestConfig = new DbxRequestConfig("Invoicex",
				userLocale);
		webAuth = new DbxWebAuthNoRedirect(requestConfig, appInfo);

		String authorizeUrl = webAuth.start();
		System.out.println("authorizeUrl = " + authorizeUrl);

		return authorizeUrl;
	}

	public boolean conferma(String code) throws Exception {
		// The code is exchanged for an access token, which is encrypted and written over any
		// earlier file content. Failures propagate as exceptions, so the method returns true only
		// on success.
		DbxAuthFinish authFinish = webAuth.finish(code);
		System.out.println("Authorization complete.");
		System.out.println("- User ID: " + authFinish.userId);
		FileWriter fw = new FileWriter(fauthfile);
		fw.write(cifra(authFinish.accessToken));
		fw.close();
		return true;
	}

	public String getDropboxKey() throws Exception {
		String k = "nXJV1HszbnVwURJB4RO9FQ==";
		return decifra(k);
	}

	public String getDropboxSecret() throws Exception {
		String k = "3ZEJzTCJUl2YiqGjszB3BQ==";
		return decifra(k);
	}

	public String getAuthToken() throws Exception {
		// The whole auth file is read and decrypted, so the file must hold exactly what cifra
		// produced.
		String read = FileUtils.readContent(fauthfile);
		return decifra(read);
	}

	/**
	 * This reverses cifra: Base64 decode, DES decrypt, then build a string with the platform
	 * default charset, so the result round-trips only under the same key and charset.
	 */
	public String decifra(String value) throws Exception {
		byte[] temp1 = Base64.decodeBase64(value.getBytes());
		byte[] temp2 = d1.doFinal(temp1);
		String temp3 = new String(temp2);
		return temp3;
	}

	public String cifra(String value) throws Exception {
		// Bytes in the default charset are encrypted with the cipher's default block padding, so
		// output length is a multiple of 8. For example, a 5-byte value becomes one 8-byte block,
		// or 12 Base64 characters; an 8-byte value becomes 16 bytes, or 24 characters.
		byte[] temp1 = c1.doFinal(value.getBytes());
		byte[] temp2 = Base64.encodeBase64(temp1);
		String temp3 = new String(temp2);
		return temp3;
	}

	public File getAuthFile() {
		return fauthfile;
	}

	public DbxClient getClient() throws Exception {
		// A new client is built on every call, reading the token from disk each time.
		String token = getAuthToken();
		String userLocale = Locale.getDefault().toString();
		DbxRequestConfig requestConfig = new DbxRequestConfig(
				"Invoicex-test-token", userLocale);
		return new DbxClient(requestConfig, token, DbxHost.Default);
	}

	public DbxEntry.File getFilePreview(String fileName, OutputStream out) throws Exception {

		System.out.println("fileName:"+fileName);
		// The metadata lookup returns null for a path that does not exist, which is turned into an
		// exception here. Only then is a 640x480 JPEG thumbnail written to out, using a second,
		// separate client.
		DbxEntry entry = getClient().getMetadata(fileName);

		if (entry == null) {
			throw new Exception("File non trovato su dropbox: " + fileName);
		}

		System.out.println("entry:"+entry);
		return getClient().getThumbnail(DbxThumbnailSize.w640h480, DbxThumbnailFormat.JPEG, fileName, null, out);
	}

	public DbxEntry.File downloadFile(String fileName, OutputStream out) throws Exception {

		// A null revision asks for the latest version of the file, whose content is written to
		// out.
		return getClient().getFile(fileName, null, out);
	}

	DbxEntry.File fultimo_backup = null;
	List elenco_files = new ArrayList();
	
	public DbxEntry.File uploadFileWithProgress(File file, final SwingWorker worker, String prefix)
			throws Exception {
		
		String userLocale = Locale.getDefault().toString();
		String fileName = file.getName();
			
		// The target path is always under /Allegati with the local file's name. Add mode does not
		// overwrite an existing file at that path.
		fileName = "/Allegati/" + fileName;
		
		DbxRequestConfig requestConfig = new DbxRequestConfig(
				"Invoicex-upload-allegati-" + file.getName(), userLocale);
		
		String token = getAuthToken();

		DbxClient dbxClient = new DbxClient(requestConfig, token, DbxHost.Default);

		final long total = file.length();
		
		DbxClient.Uploader uploader = null;
		InputStream in = null;
		
		DbxEntry.File metadata = null;
                
                try {
                    uploader = dbxClient.startUploadFileChunked(1024 * 10, fileName, DbxWriteMode.add(), -1);
                    
                    in = new FileInputStream(file);
                    int read;

                    // The buffer size matches the chunk size given to startUploadFileChunked.
                    final byte[] buffer = new byte[1024 * 10];
                    
                    read = in.read(buffer);
                    // Math.max turns the -1 that read returns on an empty file into a zero-length
                    // first chunk, so an empty file still gets an upload id.
                    String id = dbxClient.chunkedUploadFirst(buffer, 0, Math.max(read, 0));
                    System.out.println("id = " + id);
                    int conta = 1;
                    long inviato = Math.max(read, 0);
                    while ((read = in.read(buffer))  > 0) {
                            System.out.print(".");
                            // The offset counts whole buffers, so every read except the last must
                            // fill the buffer. For example, with a 25000-byte file, chunks start
                            // at 0, 10240 and 20480, and the last one carries 4760 bytes.
                            dbxClient.chunkedUploadAppend(id, conta * buffer.length, buffer, 0, read);
                            conta++;
                            inviato += read;
                            // Progress counts bytes sent against file length: after the second
                            // chunk of that example, 20480 * 100 / 25000 is about 81.9, shown as
                            // 81%. No progress is published after the first chunk, and for an
                            // empty file the loop never runs, so total is never a divisor.
                            double perc = inviato * 100.0 / total;
                            System .out.println("caricamento su dropbox "+ String.valueOf((int)perc) + "%");
                            if (worker != null) {
                                if (prefix == null)
                                    worker.publish("salvataggio " + file.getName() + " " + String.valueOf((int)perc) + "%");
                                else {
                                    // The closing HTML tags are stripped from the prefix, the file
                                    // name and percentage are added, and the tags are restored.
                                    // For example, "<html><div>Backup</div></html>" becomes
                                    // "<html><div>Backup (a.zip 81%)</div></html>".
                                    worker.publish(StringUtils.replace(prefix, "</div></html>", "") + " (" + file.getName() + " " + String.valueOf((int)perc)+"%" + ")" + "</div></html>");
                                }
                            }
                    }
                    metadata = dbxClient.chunkedUploadFinish(fileName, DbxWriteMode.add(), id);
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any upload failure is printed and returns null, so callers must check for
                    // null rather than catch.
                    return null;
                } finally {
                    // The stream and the uploader are closed whether or not the upload succeeded.
                    if (in != null) {
                        in.close();
                    }
                    if (uploader != null) {
                        uploader.close();
                    }
                }
                
		return metadata;
	}

	public void deleteFile(String fileName)
			throws Exception {

		// The path is used exactly as given; unlike uploads, no /Allegati prefix is added.
		DbxClient dbxClient = getClient();
		
		dbxClient.delete(fileName);
	}
}
