/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex, or an empty string if the
 * algorithm or encoding is unavailable.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5Hex(String value) {
        String s = "";
        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes("UTF-8"));
            byte b[] = md.digest();

            int i;

            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so adding 256 gives 0 to 255, and values under 16 get a
                // leading zero, e.g. -1 becomes "ff" and 10 becomes "0a"; 16 digest bytes give 32
                // characters.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

            s = buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Each result, including the empty one, is also printed to standard output.
        System.out.println("result = " + s);
        return s;
    }
}
