/*
 * Checks that purchase data was signed by the holder of a given RSA public key. verifyPurchase
 * rejects empty inputs, turns the Base64 X.509 key into a PublicKey with generateKey and passes it
 * to verify, which checks a Base64 SHA1withRSA signature over the data. Malformed signatures or
 * unusable keys yield false, except that a bad key spec surfaces from verifyPurchase as
 * IOException.
 */
package com.aldelix.lite.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PurchaseVerifier {
    public static PublicKey generateKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure; anything else
            // raises InvalidKeySpecException, rethrown below as IOException.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.i("BalooSecurity", msg);

            throw new IOException(msg);
        }
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Any null or empty argument fails before the key is parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.i("BalooSecurity", "Purchase verification failed: missing data.");

            return false;
        }

        // The key is parsed again on every call.
        PublicKey key = generateKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        String signatureAlgorithm = "SHA1withRSA";
        Signature sig;

        byte[] signatureBytes;
        try {
            // Bad Base64 in the signature returns false instead of throwing.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.i("BalooSecurity", "Base64 decoding failed.");
            return false;
        }

        try {
            sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the data
            // is hashed in that encoding.
            sig.update(signedData.getBytes());

            if (!sig.verify(signatureBytes)) {
                Log.i("BalooSecurity", "Signature verification failed.");
                return false;
            }

            return true;
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // A key unusable for verification returns false.
            Log.i("BalooSecurity", "Invalid key specification.");

            return false;
        } catch (SignatureException e) {
            Log.i("BalooSecurity", "Signature exception.");

            return false;
        }
    }
}
