package com.talvirix.mealtemple.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a transfer record: HMAC-SHA256 of the record's UTF-8 bytes, keyed with the UTF-8 bytes of
 * the user's key (global_id), Base64-encoded without line breaks. The server recomputes it over
 * the same key-sorted "k=v&..." string to check the request.
 */
public class RsaHelper {

    public static String hashRecord(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps line breaks out of the signature, so it can be placed in a request as
            // it is.
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure becomes an unchecked exception; the method never returns null.
            throw new IllegalStateException(e);
        }
    }
}
