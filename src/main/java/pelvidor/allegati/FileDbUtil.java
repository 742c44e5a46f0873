/*
 * Copies a local file into the bytes column of one row of the files table and reads that column
 * back into a temporary file. saveFile empties the column, then appends the file in chunks of up
 * to 100000 bytes as hex literals through CONCAT. After each chunk it checks the stored length
 * against the bytes sent and reports the percentage through an optional SwingWorker. getFile reads
 * the row on the connection from Db.getConn() and writes the column to a file named after the
 * row's md5 and type. A copy that already exists is reused unless forced.
 */
package pelvidor.allegati;

import it.tnx.Db;
import it.tnx.Db2;
import it.tnx.commons.DbUtils;
import it.tnx.commons.MicroBench;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;

public class FileDbUtil {

    /**
     * Returns true once every chunk has been appended, and throws when the stored length stops
     * matching. When prefix is not null it is treated as HTML ending in "</div></html>": that
     * ending is removed, a line with the file name and percentage is added, and the ending is put
     * back.
     */
    public static boolean saveFile(File ffile, Integer id_file, SwingWorker worker, String prefix) throws Exception {

        System.out.println("id_file = " + id_file);

        Connection conn = Db.getConn();

        int dimbuf = 100000;

        byte[] buffer = new byte[dimbuf];
        int read = 0;
        int read_tot = 0;
        long size = ffile.length();

        InputStream is = new FileInputStream(ffile);

        try {
            System.out.println("allegati: salvataggio bytes inizio");
            // The column must start empty, because each chunk is appended with
            // CONCAT(IFNULL(bytes, '')), and without this reset the new bytes would follow the old
            // ones.
            DbUtils.tryExecQuery(conn, "update files set bytes = null where id = " + id_file);

            StringBuilder sbsql = new StringBuilder();
            byte[] buffer_read = null;

            // An empty file ends the loop at once, so nothing is appended and the division by size
            // below never runs with zero.
            while ((read = is.read(buffer)) > 0) {

                MicroBench mb = new MicroBench(true);
                read_tot += read;
                // A short read only partly fills buffer, so the chunk is copied to an array of
                // exactly read bytes. For a 250000-byte file the chunks are 100000, 100000 and
                // 50000, and hex-encoding the whole buffer on the last one would append 50000
                // stale bytes.
                buffer_read = new byte[read];
                System.arraycopy(buffer, 0, buffer_read, 0, read);
                mb.out("arraycopy");
                String parte = Db2.bytesToHex(buffer_read);
                mb.out("bytestoarray");
                sbsql.setLength(0);
                sbsql.append("update files set bytes = CONCAT(IFNULL(bytes, ''), 0x");
                sbsql.append(parte);
                sbsql.append(") where id = ");
                sbsql.append(id_file);
                DbUtils.debug = false;
                mb.out("preparazione");
                DbUtils.tryExecQuery(conn, sbsql.toString());

                // If the stored length differs from the bytes sent so far, the last chunk was not
                // stored in full, and the save stops with the size-limit message.
                int octlen = cu.i0(dbu.getObject(conn, "select OCTET_LENGTH(bytes) from files where id = " + id_file));

                if (octlen != read_tot) {
                    throw new Exception("Il tuo server mysql non consente di salvare un file di questa dimensione");
                }

                // The double multiply keeps read_tot * 100 from overflowing an int; after the
                // first chunk of a 250000-byte file this gives 100000 * 100 / 250000 = 40.
                int perc = (int) ((read_tot * 100d) / size);
                System.out.println("inviati " + read_tot + " (" + perc + "%)");
                mb.out("inviati");
                System.out.println("allegati: salvataggio bytes in corso perc:" + perc + " read:" + read + " read_tot:" + read_tot);
                if (worker != null) {
                    if (prefix == null) {
                        worker.publish(new Object[]{"salvataggio " + ffile.getName()
                            + " " + perc + "%"});
                    } else {
                        worker.publish(new Object[]{StringUtils.replace(prefix, "</div></html>", "")
                            + "<br> (" + ffile.getName() + " " + perc + "%" + ")" + "</div></html>"});
                    }
                }
            }
        } finally {
            is.close();
        }

        return true;

    }

    public static File getFile(Integer id_file) throws Exception {
        // Passes force as false, so a non-empty cached copy is returned without writing it again.
        return getFile(id_file, false);

    }

    public static File getFile(Integer id_file, boolean force) throws Exception {
        String sql = "select * from files where id = " + id_file;
        System.out.println("sql = " + sql);
        ResultSet r = DbUtils.tryOpenResultSet(Db.getConn(), sql);

        InputStream is = null;
        try {
            r.next();

            String filename = r.getString("filename");
            String md5 = r.getString("md5");
            String type = r.getString("type");

            is = r.getBinaryStream("bytes");

            String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
            try {
                File dirtmp = new File(dir);
                if (!dirtmp.exists()) {
                    dirtmp.mkdir();
                    dirtmp.mkdirs();
                }
            } catch (Exception etmp) {
                etmp.printStackTrace();
            }


            // The name depends only on md5 and type, so rows with the same md5 and type share one
            // temporary file; for md5 "abc" and type "pdf" the name is apri_att_abc.pdf.
            File ftemp = new File(dir + "apri_att_" + md5 + "." + type);
            System.out.println("ftemp = " + ftemp);
            // The file is written only when it is missing, empty, or force is true; otherwise the
            // existing copy is returned unchanged.
            if (!ftemp.exists() || ftemp.length() == 0 || force) {
                FileOutputStream fout = new FileOutputStream(ftemp);
                try {
                    IOUtils.copy(is, fout);
                } finally {
                    fout.close();
                }
            }
            return ftemp;
        } finally {
            // the stream and the result set are released also when the file is already there
            if (is != null) {
                is.close();
            }
            DbUtils.close(r);
        }


    }
}
