package pelvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The benchmark against the local MariaDB (db bench, user bench/bench). The collector address written
 * in the code is pointed at this machine through the JDK's hosts file (set before any name lookup), so
 * the report goes nowhere outside: nobody listens there and the report line shows null.
 */
public class TestProvidersTest {

    @BeforeClass
    public static void collectorLocale() throws Exception {
        File hosts = File.createTempFile("hosts", ".txt");
        hosts.deleteOnExit();
        // This has to happen before any name lookup in this JVM, as the class comment requires.
        Files.writeString(hosts.toPath(), "127.0.0.1 collector.example\n");
        System.setProperty("jdk.net.hosts.file", hosts.getPath());
    }

    @Test
    public void avviaSulDatabaseLocale() throws Exception {
        TestProviders.Server s = new TestProviders.Server("127.0.0.1");
        s.port = 3306;
        s.mysql_pass = "bench";
        PrintStream std = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the report line can be checked. The finally block
        // puts it back even if avvia throws.
        System.setOut(new PrintStream(out, true));
        TestProviders.Result r;
        try {
            r = TestProviders.avvia(s);
        } finally {
            System.setOut(std);
        }
        // The captured output is still shown on the real console.
        std.print(out);
        assertTrue(r.ping_media > 0);
        assertTrue(r.bench_sql_net > 0 && r.bench_sql_cpu > 0);
        // The URL carries the measured values, so it is rebuilt from the returned result. Nothing
        // listens at the mapped address, hence ConnectException.
        assertTrue(out.toString().contains("getURL http://collector.example/b.php?p=" + r.ping_media
                + "&sr=127.0.0.1&s1=" + r.bench_sql_net + "&s2=" + r.bench_sql_cpu + ": java.net.ConnectException"));
        assertTrue(out.toString().contains("\nv = null"));
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1/bench", "bench", "bench")) {
            // The backslash stops LIKE from treating the underscore as any character. The run must
            // leave no test_ tables or testproc_ routines behind.
            ResultSet rs = c.createStatement().executeQuery("select (select count(*) from information_schema.tables"
                    + " where table_schema = 'bench' and table_name like 'test\\_%') + (select count(*) from"
                    + " information_schema.routines where routine_schema = 'bench' and routine_name like 'testproc\\_%')");
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }
}
