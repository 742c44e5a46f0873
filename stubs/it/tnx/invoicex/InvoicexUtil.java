/* Stand-in for the host's InvoicexUtil (the host program is not part of this project). */
package it.tnx.invoicex;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class InvoicexUtil {

    public static String getMD5Checksum(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        }
    }
}
