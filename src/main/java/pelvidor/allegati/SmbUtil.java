package pelvidor.allegati;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import jcifs.smb.SmbFile;

// SKELETON: compile-only placeholder, to be replaced by the real class.
public class SmbUtil {
    public static String getDefaultValue(String key) throws Exception { throw new UnsupportedOperationException(); }
    public static SmbFile uploadFile(File f) throws Exception { throw new UnsupportedOperationException(); }
    public static void downloadFile(String name, OutputStream out) throws Exception { throw new UnsupportedOperationException(); }
    public static void deleteFile(String name) throws Exception { throw new UnsupportedOperationException(); }
    public static void anteprimaFile(String name, String path) throws Exception { throw new UnsupportedOperationException(); }
    public static ArrayList<SmbFile> listSubdir(String path, String user, String password) throws Exception { throw new UnsupportedOperationException(); }
    public static boolean isWritable(String path, String user, String password) throws Exception { throw new UnsupportedOperationException(); }
}
