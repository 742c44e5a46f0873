package pelvidor.allegati;

import gestioneFatture.iniFileProp;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Attachments on a Windows share (SMB1, jcifs): server, user, password (enciphered) and folder
 * ("/share/folder/") come from dati_azienda.
 */
public class SmbUtil {

    /** The row of dati_azienda holding the attachment settings. */
    static Map impostazioni() throws Exception {
        // get(0) throws IndexOutOfBoundsException when there is no row with id 1.
        return dbu.getListMap(Db.getConn(), "SELECT * FROM dati_azienda WHERE id = 1").get(0);
    }

    /** The stored password in clear; none stored gives an empty one. */
    static String password(Map m) throws Exception {
        String p = cu.s(m.get("allegati_smb_password"));
        return p.equals("") ? "" : iniFileProp.decrypt(p);
    }

    /**
     * The storage method: both keys the callers use ("tipo_salvataggio", "tipo_salvataggio_allegati")
     * read tipo_salvataggio_allegati; none stored means the database.
     */
    public static String getDefaultValue(String key) throws Exception {
        return Db.nz(cu.toString(impostazioni().get("tipo_salvataggio_allegati")), AllegatiUtil.GEST_ALLEGATI_DATABASE);
    }

    private static SmbFile cartella() throws Exception {
        Map m = impostazioni();
        // Example: "dati/allegati", "/dati/allegati" and "dati/allegati/" all give
        // "/dati/allegati/". The trailing slash makes jcifs treat the URL as a folder, so names
        // are resolved inside it.
        String dir = "/" + StringUtils.strip(cu.s(m.get("allegati_smb_cartella")), "/") + "/";
        return new SmbFile("smb://" + cu.s(m.get("allegati_smb_server")) + dir, auth(cu.s(m.get("allegati_smb_username")), password(m)));
    }

    private static NtlmPasswordAuthentication auth(String user, String password) {
        // A null domain is passed, so the user is given without a domain.
        return new NtlmPasswordAuthentication(null, user, password);
    }

    /**
     * Copies the file into the folder. A name already there gets " (1)", " (2)"... before the
     * extension, so no other attachment is overwritten.
     */
    public static SmbFile uploadFile(File f) throws Exception {
        SmbFile dir = cartella();
        String nome = f.getName();
        String ext = FilenameUtils.getExtension(nome).equals("") ? "" : "." + FilenameUtils.getExtension(nome);
        SmbFile dest = new SmbFile(dir, nome);
        // Example: with a.pdf and a (1).pdf already there, the copy is written as a (2).pdf.
        for (int i = 1; dest.exists(); i++) {
            dest = new SmbFile(dir, FilenameUtils.getBaseName(nome) + " (" + i + ")" + ext);
        }
        InputStream in = new FileInputStream(f);
        try {
            OutputStream out = dest.getOutputStream();
            try {
                IOUtils.copy(in, out);
            } finally {
                // out is closed before in, and both are closed even when the copy fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return dest;
    }

    /** Writes the file of the folder into out; out stays open. */
    public static void downloadFile(String name, OutputStream out) throws Exception {
        InputStream in = new SmbFile(cartella(), name).getInputStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            in.close();
        }
    }

    /** Deletes the file of the folder; a missing file or no name (the folder itself) is left alone. */
    public static void deleteFile(String name) throws Exception {
        SmbFile f = new SmbFile(cartella(), cu.s(name));
        if (f.isFile()) {
            f.delete();
        }
    }

    public static void anteprimaFile(String name, String path) throws Exception {
        OutputStream out = new FileOutputStream(path);
        try {
            downloadFile(name, out);
        } finally {
            out.close();
        }
    }

    /** The folders (at a server: the shares) under an smb:// path. */
    public static ArrayList<SmbFile> listSubdir(String path, String user, String password) throws Exception {
        ArrayList<SmbFile> ret = new ArrayList<SmbFile>();
        for (SmbFile f : new SmbFile(path, auth(user, password)).listFiles()) {
            // Named pipes are skipped even when they report themselves as directories.
            if (f.getType() != SmbFile.TYPE_NAMED_PIPE && f.isDirectory()) {
                ret.add(f);
            }
        }
        return ret;
    }

    /** Writes and deletes a probe file (canWrite() is false on a share's root). */
    public static boolean isWritable(String path, String user, String password) throws Exception {
        SmbFile f = new SmbFile(new SmbFile(path, auth(user, password)), ".prova_scrittura");
        try {
            f.createNewFile();
            f.delete();
            return true;
        } catch (SmbException e) {
            return false;
        }
    }
}
