package com.renmevan.libcitifyd;

import android.util.Base64;

import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Keyfile signature check: the manifest's "hash" field is an ECDSA (P-256, SHA-256) signature
 * over the BSON encoding of the rest of the manifest, made with the SDK's private key.
 */
class Crypto
{
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXVYiInHFCNoK4OpsDxv4Mm9+jbg9zSPMsuLre1NXV7+Z085PZmnvPRa+FZluCRPphEu2NOOO38cDwp/yNWBvOQ==";

    static boolean verifyBsonSignature(BSONObject manifest) throws NoSuchAlgorithmException, InvalidKeyException
    {
        Object hash = manifest.get("hash");
        if (!(hash instanceof byte[])) return false;

        BasicBSONObject signedPart = new BasicBSONObject(manifest.toMap());
        signedPart.removeField("hash");

        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey());
        try
        {
            signature.update(BSON.encode(signedPart));
            return signature.verify((byte[]) hash);
        } catch (SignatureException e) {
            // Bytes that are no signature at all fail the check like a wrong signature.
            return false;
        }
    }

    private static PublicKey publicKey() throws NoSuchAlgorithmException, InvalidKeyException
    {
        try
        {
            return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))
            );
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
    }
}
