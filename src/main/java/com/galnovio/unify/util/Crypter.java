/*
 * Encrypts bytes with AES in ECB mode with PKCS5 padding, under the raw key given.
 */
package com.galnovio.unify.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypter
{
    public byte[] encrypt(byte[] data, byte[] key) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes or init throws. Padding always adds bytes, rounding
        // up to the next 16-byte block: 20 bytes become 32, and 16 also become 32.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
