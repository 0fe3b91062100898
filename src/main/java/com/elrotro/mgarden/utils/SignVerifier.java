/*
 * Builds the text that is signed from a parameter map, and checks a Base64 signature of that text
 * against a Base64 public key. buildContent makes the string, and verify checks it. Any error
 * while checking counts as a failed check.
 */
package com.elrotro.mgarden.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Checks the RSA signature of a Huawei pay result (SHA256withRSA over the sorted key=value content). */
public class SignVerifier {

    /** "k1=v1&k2=v2..." with the keys sorted; a null value is written as "". */
    public static String buildContent(Map<String, Object> params) {
        // The keys are sorted so the same map always yields the same string, whatever order the
        // map iterates in.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            Object value = params.get(key);
            // For example, {b=2, a=1, c=null} gives "a=1&b=2&c=". The values are not escaped, so
            // an '&' or '=' inside a value passes through as is.
            content.append(i == 0 ? "" : "&").append(key).append("=").append(value == null ? "" : value.toString());
        }
        return content.toString();
    }

    /** true when sign (base64) is a SHA256withRSA signature of content by the base64 X.509 public key. */
    public static boolean verify(String content, String sign, String publicKeyBase64) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key is decoded from Base64 and read as an X.509 SubjectPublicKeyInfo.
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signed bytes are the UTF-8 encoding of content, so the signer must have used the
            // same encoding.
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
