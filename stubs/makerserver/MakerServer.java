/*
 * Stand-in for the plug-in maker's web server, which can't be had here (JDK only).
 * Serves the download files the plug-ins fetch and refuses every licence call.
 *   GET LIB + NAME.jar -> a small valid jar (manifest only); the Dropbox SDK classes it stands
 *                         for are on the class path from stubs/
 *   GET GS             -> zip with one script that hands on to Debian's gs; other gs zips: 404
 *   anything else (c.php, d.php, sao.php, /hessian) -> 403 "ERR refused"
 * Run: java stubs/makerserver/MakerServer.java [port]   (default 8765, bound to 127.0.0.1)
 */
package makerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MakerServer {

    static final String LIB = "/download/invoicex/lib_plugins/";
    static final String GSDIR = "/download/invoicex/gs/";
    static final String GS = GSDIR + "gs-915-linux_x86.zip";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MakerServer::handle);
        server.start();
        System.out.println("maker server stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(ex.getRequestMethod());
        try {
            String name = path.startsWith(LIB) ? path.substring(LIB.length()) : "";
            if (get && name.endsWith(".jar") && name.indexOf('/') < 0) {
                send(ex, 200, "application/java-archive", jar());
            } else if (get && path.equals(GS)) {
                send(ex, 200, "application/zip", gsZip());
            } else if (get && path.startsWith(GSDIR)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 403, "text/plain", "ERR refused".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI()
                    + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static byte[] jar() throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Created-By", "maker server stand-in");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new JarOutputStream(bos, mf).close();
        return bos.toByteArray();
    }

    static byte[] gsZip() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("gs-915-linux_x86"));
            zos.write("#!/bin/sh\nexec gs \"$@\"\n".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return bos.toByteArray();
    }
}
