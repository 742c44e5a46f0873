/* Stand-in for the host's settings file (the host program is not part of this project): an ini file of
 * [section] key=value lines in the working folder, saved on every change. */
package gestioneFatture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class iniFileProp {

    private final File file;
    private final Map<String, Properties> sections = new LinkedHashMap<String, Properties>();

    public iniFileProp(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                Properties p = null;
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        p = section(line.substring(1, line.length() - 1));
                    } else if (p != null && line.indexOf('=') > 0 && !line.startsWith("#")) {
                        p.setProperty(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Properties section(String name) {
        Properties p = sections.get(name);
        if (p == null) {
            p = new Properties();
            sections.put(name, p);
        }
        return p;
    }

    public synchronized String getValue(String section, String key, String def) {
        Properties p = sections.get(section);
        return p == null ? def : p.getProperty(key, def);
    }

    public String getValue(String section, String key) {
        return getValue(section, key, "");
    }

    public boolean getValueBoolean(String section, String key, boolean def) {
        String v = getValue(section, key, null);
        return v == null ? def : it.tnx.commons.CastUtils.toBoolean(v);
    }

    public synchronized boolean existKey(String section, String key) {
        return sections.containsKey(section) && sections.get(section).containsKey(key);
    }

    public synchronized void setValue(String section, String key, Object value) {
        section(section).setProperty(key, String.valueOf(value));
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, Properties> e : sections.entrySet()) {
                w.println("[" + e.getKey() + "]");
                for (String k : e.getValue().stringPropertyNames()) {
                    w.println(k + "=" + e.getValue().getProperty(k));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(mode, new SecretKeySpec("host-settings-16".getBytes(StandardCharsets.US_ASCII), "AES"));
        return c;
    }

    /** A password enciphered for storing; decrypt gives it back. */
    public static String crypt(String s) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String s) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
    }
}
