// Stand-in for the Dropbox SDK (the service cannot be reached here): keeps each linked
// account's files in a local folder.
package com.dropbox.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class DbxClient {
    private final File dir;
    private final File pending;

    /**
     * The config and host arguments are ignored and nothing goes over the network: unlike the SDK
     * client, which sends each request to Dropbox with the token, this one maps the token to a
     * local folder.
     */
    public DbxClient(DbxRequestConfig config, String accessToken, DbxHost host) {
        dir = accountDir(accessToken);
        pending = new File(rootDir(), ".uploads" + File.separator + dir.getName());
    }

    static File rootDir() {
        String d = System.getProperty("dropbox.standin.dir");
        return new File(d != null ? d : System.getProperty("user.home") + File.separator + ".dropbox-standin");
    }

    // One folder per token: its safe characters plus its hash.
    static File accountDir(String token) {
        String safe = token.replaceAll("[^A-Za-z0-9_-]", "_");
        return new File(rootDir(), safe.substring(0, Math.min(safe.length(), 40)) + "-" + Integer.toHexString(token.hashCode()));
    }

    private File local(String path) throws DbxException {
        if (path == null || !path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
            throw new DbxException("bad path: " + path);
        }
        return new File(dir, path.substring(1));
    }

    private DbxEntry entry(File f) {
        String p = "/" + dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        if (f.isDirectory()) {
            return new DbxEntry.Folder(f.equals(dir) ? "/" : f.getName(), p);
        }
        long t = f.lastModified();
        return new DbxEntry.File(f.getName(), p, f.length(), new Date(t), Long.toHexString(t) + "." + f.length());
    }

    public DbxEntry getMetadata(String path) throws DbxException {
        File f = local(path);
        return f.exists() ? entry(f) : null;
    }

    public DbxEntry.WithChildren getMetadataWithChildren(String path) throws DbxException {
        File f = local(path);
        if (!f.exists()) {
            return null;
        }
        List<DbxEntry> children = null;
        if (f.isDirectory()) {
            children = new ArrayList<>();
            for (File c : f.listFiles()) {
                children.add(entry(c));
            }
            children.sort(Comparator.comparing(e -> e.name.toLowerCase()));
        }
        return new DbxEntry.WithChildren(entry(f), children);
    }

    // Only the latest revision is kept.
    private DbxEntry.File file(String path, String rev) throws DbxException {
        File f = local(path);
        DbxEntry.File e = f.isFile() ? entry(f).asFile() : null;
        if (e != null && rev != null && !rev.equals(e.rev)) {
            throw new DbxException("revision not kept: " + rev);
        }
        return e;
    }

    public DbxEntry.File getFile(String path, String rev, OutputStream out) throws DbxException, IOException {
        DbxEntry.File e = file(path, rev);
        if (e != null) {
            Files.copy(local(path).toPath(), out);
        }
        return e;
    }

    // A JPEG of the image, scaled down to fit the size.
    public DbxEntry.File getThumbnail(DbxThumbnailSize size, DbxThumbnailFormat format, String path, String rev,
            OutputStream out) throws DbxException, IOException {
        DbxEntry.File e = file(path, rev);
        if (e == null) {
            return null;
        }
        // The format argument is ignored and JPEG is always written, whereas the SDK can also
        // return PNG.
        BufferedImage src = ImageIO.read(local(path));
        if (src == null) {
            throw new DbxException("not an image: " + path);
        }
        double k = Math.min(1.0, Math.min((double) size.width / src.getWidth(), (double) size.height / src.getHeight()));
        BufferedImage img = new BufferedImage(Math.max(1, (int) Math.round(src.getWidth() * k)),
                Math.max(1, (int) Math.round(src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, img.getWidth(), img.getHeight(), Color.WHITE, null);
        g.dispose();
        ImageIO.write(img, "jpeg", out);
        return e;
    }

    // The project sends its data with chunkedUpload*: an Uploader holds nothing.
    public static class Uploader {
        public void close() {
        }
    }

    public Uploader startUploadFileChunked(int chunkSize, String path, DbxWriteMode mode, long numBytes)
            throws DbxException {
        local(path);
        return new Uploader();
    }

    private File pendingFile(String id) throws DbxException {
        File f = new File(pending, String.valueOf(id).replaceAll("[^0-9a-f-]", ""));
        if (!f.isFile()) {
            throw new DbxException("unknown upload id: " + id);
        }
        return f;
    }

    public String chunkedUploadFirst(byte[] data, int off, int len) throws DbxException, IOException {
        String id = UUID.randomUUID().toString();
        pending.mkdirs();
        new File(pending, id).createNewFile();
        chunkedUploadAppend(id, 0, data, off, len);
        return id;
    }

    public void chunkedUploadAppend(String id, long offset, byte[] data, int off, int len)
            throws DbxException, IOException {
        try (RandomAccessFile raf = new RandomAccessFile(pendingFile(id), "rw")) {
            if (offset < 0 || offset > raf.length()) {
                throw new DbxException("offset " + offset + " but " + raf.length() + " bytes received");
            }
            raf.seek(offset);
            raf.write(data, off, len);
        }
    }

    public DbxEntry.File chunkedUploadFinish(String path, DbxWriteMode mode, String id)
            throws DbxException, IOException {
        File target = local(path);
        File parent = target.getParentFile();
        if (target.equals(dir) || !parent.isDirectory() && !parent.mkdirs()) {
            throw new DbxException("cannot store " + path);
        }
        String n = target.getName();
        // The write mode is ignored: a taken name always gets a numbered copy, so report.pdf
        // becomes report (1).pdf, whereas the SDK overwrites under the force mode.
        int dot = n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length();
        for (int i = 1; target.exists(); i++) {
            target = new File(parent, n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
        }
        Files.move(pendingFile(id).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return entry(target).asFile();
    }

    public DbxEntry.File uploadFile(String path, DbxWriteMode mode, long numBytes, InputStream in)
            throws DbxException, IOException {
        String id = chunkedUploadFirst(new byte[0], 0, 0);
        long n = Files.copy(in, pendingFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (numBytes >= 0 && n != numBytes) {
            pendingFile(id).delete();
            throw new DbxException("expected " + numBytes + " bytes, got " + n);
        }
        return chunkedUploadFinish(path, mode, id);
    }

    // Deletes a file, or a folder with all it holds.
    public void delete(String path) throws DbxException, IOException {
        File f = local(path);
        if (f.equals(dir) || !f.exists()) {
            throw new DbxException("not found: " + path);
        }
        try (var walk = Files.walk(f.toPath())) {
            for (Path x : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }
}
