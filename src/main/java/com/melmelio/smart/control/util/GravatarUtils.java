/*
 * Builds a Gravatar image URL for an email address. The address is trimmed, lower-cased and
 * MD5-hashed into a 32-digit hex path segment, and the requested pixel size is added as a query
 * parameter.
 */
package com.melmelio.smart.control.util;

import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GravatarUtils {

    private static final String URL = "http://www.gravatar.com/avatar/";

    /**
     * mail must be non-null, because getHash calls trim on it; size goes into the "s" parameter
     * unchanged.
     */
    public static String getProfilePhoto(String mail, int size) {

        Uri.Builder builder = Uri.parse(URL).buildUpon();
        builder.appendPath(getHash(mail));
        builder.appendQueryParameter("s", String.valueOf(size));
        builder.appendQueryParameter("d", "404");

        String url = builder.build().toString();

        return url;
    }

    private static String getHash(String str) {
        // A fixed US locale gives one address the same hash on every device locale.
        str = str.trim().toLowerCase(Locale.US);

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            // Signum 1 reads the digest as a positive number, and toString(16) drops leading
            // zeros, so a digest whose first byte is 0x0a yields only 31 digits before padding.
            BigInteger bi = new BigInteger(1, md.digest());
            String hex = bi.toString(16);

            // Left-pad to the full 32 hex digits of an MD5 digest
            while (hex.length() < 32) {
                hex = '0' + hex;
            }

            return hex;
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the normalized address itself becomes the path segment.
            return str;
        }
    }
}
