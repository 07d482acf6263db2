/*
 * Two helpers that work on the UTF-8 bytes of a string and treat null as empty text. md5 hashes
 * the text to hex, and encode percent-encodes it for use in a URL.
 */
package com.welvivo.swshaiwu.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        // Because null becomes "", md5(null) and md5("") give the same digest.
        if (text == null) text = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask maps the signed byte to 0..255, so byte -1 gives 255 and then "ff". A
                // value under 16, such as 0x0a, would print as one digit, so the leading '0' keeps
                // every byte at two digits and the result at 32.
                int v = b & 0xff;
                if (v < 0x10) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * UTF-8 URL encoding of text for a path segment; a space becomes "%20".
     */
    public static String encode(String text) {
        if (text == null) return "";
        try {
            // URLEncoder uses form encoding, which turns a space into '+'. A literal '+' in the
            // text is already encoded as %2B, so this replace only changes the encoded spaces.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
