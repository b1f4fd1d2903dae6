/*
 * Returns the MD5 digest of a string's default-charset bytes as 32 lowercase hex characters, or an
 * empty string when MD5 is unavailable.
 */
package com.lanrevel.magcast.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingHelper {

    public final static String md5(String s) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {

                // Masking turns a signed byte into 0 to 255, and padding keeps two digits: byte 10
                // gives "a", padded to "0a".
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                while(hex.length() < 2){hex = "0"+hex;}
                hexString.append(hex);
            }

            return hexString.toString();

        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";

    }
}
