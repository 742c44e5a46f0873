package pelvidor;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * What the tests share: the host's ini in the working folder pointing at the local services, the
 * database loaded fresh from the shipped schema and sample data, the licence preferences emptied,
 * and dialogs answered without a person (each message kept in "messaggi", yes/no answered with
 * "risposta"). Each test class runs in a JVM of its own.
 */
public abstract class HostTest {

    protected final List<String> messaggi = new ArrayList<String>();
    protected boolean risposta = true;
    protected boolean uscito = false;

    protected interface Cond {
        boolean ok() throws Exception;
    }

    /** Waits up to a minute for the condition, then asserts it. */
    protected static void attendi(Cond c) throws Exception {
        for (int i = 0; i < 600 && !c.ok(); i++) {
            Thread.sleep(100);
        }
        // The condition is checked again after the loop, so a timeout fails the test instead of
        // passing silently.
        assertTrue(c.ok());
    }

    /** The value of a private field. */
    protected static Object campo(Object o, String nome) throws Exception {
        Field f = o.getClass().getDeclaredField(nome);
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones. setAccessible is what lets a private field be read.
        f.setAccessible(true);
        return f.get(o);
    }

    @Before
    public void preparaHost() throws Exception {
        File wd = new File(main.wd);
        wd.mkdirs();
        new File(System.getProperty("user.home")).mkdirs();
        File ini = new File(wd, "param_prop.txt");
        // REPLACE_EXISTING makes each test start from the shipped ini, even if an earlier test
        // changed the copy in the working folder.
        Files.copy(HostTest.class.getResourceAsStream("/param_prop.txt"), ini.toPath(), StandardCopyOption.REPLACE_EXISTING);
        main.fileIni = new iniFileProp(ini);
        it.tnx.invoicex.Main.url_server = main.fileIni.getValue("server", "url_server", null);
        it.tnx.invoicex.Main.userPrefs = Preferences.userRoot().node("pelvidor-host-test");
        // clear() empties only this test node, so the licence state starts blank.
        it.tnx.invoicex.Main.userPrefs.clear();
        caricaDatabase();
        // The hook is set again for each test, so messages land in this instance's list.
        // "risposta" is read when the question is asked, so a test may change it before the dialog
        // appears.
        SwingUtils.risposta = msg -> {
            messaggi.add(msg);
            return risposta;
        };
        main.uscita = () -> uscito = true;
    }

    static void caricaDatabase() throws Exception {
        try (Statement st = Db.getConn().createStatement()) {
            // Every table of the connection's database is dropped before the reload, so no rows
            // survive from an earlier test.
            for (Object t : DbUtils.getList(Db.getConn(), "show tables")) {
                st.execute("drop table `" + t + "`");
            }
            for (String file : new String[]{"/db/schema.sql", "/db/data.sql"}) {
                String sql = new String(HostTest.class.getResourceAsStream(file).readAllBytes(), StandardCharsets.UTF_8);
                // Statements are split on a semicolon that ends a line; a semicolon in mid-line
                // stays inside its statement. Pieces with only "--" comment lines and blanks are
                // skipped.
                for (String s : sql.split(";\\s*\\n")) {
                    if (!s.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                        st.execute(s);
                    }
                }
            }
        }
    }
}
