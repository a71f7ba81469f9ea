/*
 * Provides stateless text helpers: hashing normalized text to hex, resolving string resources by
 * name, formatting percentages and durations, parsing HTML across Android versions, a reversible
 * XOR-plus-Base64 encoding, and removing underlines from link spans. encode and decode share the
 * same key expansion and must stay in step for decode to reverse encode.
 */
package com.melmelio.core.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Base64;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StringUtils {

    /**
     * Trims and lowercases with a fixed US locale first, so inputs that differ only in case or
     * outer spaces hash the same. If the digest algorithm is unavailable, the normalized text is
     * returned instead of a hash. A null argument throws NullPointerException.
     */
    static String getHash(String txt) {
        txt = txt.trim().toLowerCase(Locale.US);
        try {
            MessageDigest md = MessageDigest.getInstance("");
            md.update(txt.getBytes());
            // Signum 1 reads the digest as non-negative, so toString(16) gives no minus sign.
            // Leading zero nibbles are dropped: a first byte of 0x0a yields a leading "a", to
            // which the loop below prepends one "0".
            BigInteger digestValue = new BigInteger(1, md.digest());
            String hash = digestValue.toString(16);
            // left-pad with zeros to an even number of hex digits
            while (hash.length() % 2 > 0)
                hash = "0" + hash;
            return hash;
        } catch (NoSuchAlgorithmException e) {
        }
        return txt;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getResString(Context context, String resource) {
        return context.getString(context.getResources().getIdentifier(resource, "string", context.getPackageName()));
    }

    /**
     * Appends a space and a percent sign, so 42 becomes "42 %"; the value is not range-checked.
     */
    public static String getAsPercent(int level) {
        return String.valueOf(level) + " %";
    }

    /**
     * Splits seconds into whole minutes and leftover seconds, each zero-padded to two digits: 125
     * gives "02" and "05". Minutes of 100 or more keep all their digits.
     */
    public static String getDurationAsDigitalClockString(int duration) {
        int minutes = duration / 60;
        int seconds = duration - minutes * 60;
        return String.format("", minutes < 10 ? "0" + minutes : "" + minutes,
                seconds < 10 ? "0" + seconds : "" + seconds);
    }

    public static String getDurationAsMinSecString(int duration) {
        return getDurationAsMinSecString(duration, false);
    }

    /**
     * Input is seconds, converted to milliseconds in int arithmetic, so it must stay below 2147484
     * to avoid overflow. With includeHours, zero parts are omitted: 3725 gives "1 hour 2 min 5
     * sec", 3600 gives "1 hour" and 0 gives "0 sec". Without includeHours, hours fold into
     * minutes, so 3725 gives "62 min 5 sec".
     */
    public static String getDurationAsMinSecString(int duration, boolean includeHours) {
        duration = duration * 1000;
        String durationAsString;

        if (includeHours) {
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.HOURS.toSeconds(TimeUnit.MILLISECONDS.toHours(duration)) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)));
            if (hours < 1) {
                if (minutes < 1) {
                    durationAsString = String.format("%d sec", seconds);
                } else {
                    if (seconds < 1) {
                        durationAsString = String.format("%d min", minutes);
                    } else {
                        durationAsString = String.format("%d min %d sec", minutes, seconds);
                    }
                }
            } else {
                if (minutes < 1) {
                    if (seconds < 1) {
                        durationAsString = String.format("%d hour", hours);
                    } else {
                        durationAsString = String.format("%d hour %d sec", hours, seconds);
                    }
                } else {
                    if (seconds < 1) {
                        durationAsString = String.format("%d hour %d min", hours, minutes);
                    } else {
                        durationAsString = String.format("%d hour %d min %d sec", hours, minutes, seconds);
                    }
                }
            }
        } else {
            durationAsString = String.format("%d min %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        }

        return durationAsString;
    }

    /**
     * API 24 and above use the two-argument call with legacy mode. Older versions use the
     * one-argument call, which parses in that same legacy mode.
     */
    public static Spanned fromHtml(final String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * XORs the UTF-8 bytes with a key expanded to the input length, then Base64-encodes with
     * NO_WRAP so the result has no line breaks. A null pwd throws NullPointerException.
     */
    public static String encode(String pwd) {
        byte[] pwdAsByte = null;
        byte[] shkey = null;
        try {
            pwdAsByte = pwd.getBytes("UTF-8");
            shkey = "".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] fullKey = shkey;
        // A key shorter than the input is tiled to the input length: a 3-byte key over 7 bytes
        // gives k0 k1 k2 k0 k1 k2 k0. Otherwise the key is used directly and only its first bytes
        // are read.
        if (pwdAsByte.length > shkey.length) {
            fullKey = new byte[pwdAsByte.length];
            int fullKeyIndex = 0;
            // with an empty key the bytes pass unchanged
            for (int i = 0; i < pwdAsByte.length && shkey.length > 0; i++) {
                fullKey[i] = shkey[fullKeyIndex++];
                if (fullKeyIndex == shkey.length) {
                    fullKeyIndex = 0;
                }
            }
        }
        for (int i = 0; i < pwdAsByte.length; i++) {
            pwdAsByte[i] = (byte) (pwdAsByte[i] ^ fullKey[i]);
        }
        return Base64.encodeToString(pwdAsByte, Base64.NO_WRAP);
    }

    /**
     * Reverses encode, because XOR with the same expanded key restores each byte. The result goes
     * into a new array that is read as UTF-8, and malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String decode(String pwdEnc) {
        byte[] pwdAsByte = Base64.decode(pwdEnc, Base64.NO_WRAP);
        byte[] pwdOut = new byte[pwdAsByte.length];

        byte[] shkey = null;
        try {
            shkey = "".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] fullKey = shkey;
        // This expansion must match encode byte for byte, or the XOR will not restore the original
        // text.
        if (pwdAsByte.length > shkey.length) {
            fullKey = new byte[pwdAsByte.length];
            int fullKeyIndex = 0;
            // with an empty key the bytes pass unchanged
            for (int i = 0; i < pwdAsByte.length && shkey.length > 0; i++) {
                fullKey[i] = shkey[fullKeyIndex++];
                if (fullKeyIndex == shkey.length) {
                    fullKeyIndex = 0;
                }
            }
        }
        for (int i = 0; i < pwdAsByte.length; i++) {
            pwdOut[i] = (byte) (pwdAsByte[i] ^ fullKey[i]);
        }
        String pwd = "";
        try {
            pwd = new String(pwdOut, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return pwd;
    }

    /**
     * Replaces every URLSpan with one drawn without an underline, over the same range and with the
     * same URL. Other spans are copied unchanged, and the view shows the result only once setText
     * runs.
     */
    public static void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Keeps URLSpan's click handling and link styling, except for the underline.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent call sets the underline, so it must be cleared after this call or it
            // would stay on.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Only null and the zero-length string count as empty; " " returns false.
     */
    public static boolean isEmptyOrNull(String value) {
        return (value == null || value.equals(""));
    }
}
