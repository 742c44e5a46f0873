/* Part of the host stand-in (the host program is not part of this project): the host's dump and load of its
 * database, handing on to Debian's MariaDB client (mysqldump, mysql) with the [db] settings of the ini. */
package gestioneFatture;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DbBackup {

    public static void dump(File out) throws Exception {
        esegui("mysqldump", new ProcessBuilder().redirectOutput(out));
    }

    public static void restore(File in) throws Exception {
        esegui("mysql", new ProcessBuilder().redirectInput(in));
    }

    private static void esegui(String programma, ProcessBuilder pb) throws Exception {
        iniFileProp ini = main.fileIni;
        pb.command(List.of(programma, "-h", ini.getValue("db", "server", "127.0.0.1"), "-P", ini.getValue("db", "porta", "3306"),
                "-u", ini.getValue("db", "user", "gestionale"), ini.getValue("db", "nome_database", "gestionale")));
        pb.environment().put("MYSQL_PWD", ini.getValue("db", "pwd", ""));
        Process p = pb.start();
        String errori = new String(p.getErrorStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(programma + ": " + errori.trim());
        }
    }
}
