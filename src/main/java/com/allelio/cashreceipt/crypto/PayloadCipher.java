/*
 * Encrypts a string under a key derived from a fresh random 16-byte password and a 16-byte salt.
 * It then packs 16 bytes of cipher text, the 16-byte IV, the password and the salt into one
 * 65-byte array, using one of four layouts chosen by partIndex, with one more byte set to -128.
 * loadParts takes such an array apart into the same static fields, and decrypt derives the key
 * again from the recovered password and salt. All state is static and shared: the constructor must
 * run once to create the cipher, and packParts reads the fields that encrypt has just written, so
 * each call replaces the values left by the one before.
 */
package com.allelio.cashreceipt.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PayloadCipher
{
    /**
     * Cipher text from the last encrypt (the full doFinal output), or the 16 bytes restored by
     * loadParts; decrypt decrypts exactly these bytes.
     */
    private static byte[] cipherText;
    /**
     * Raw 16 random bytes behind the key password; both key derivations widen each byte to a char
     * in 0..255, so the same bytes always yield the same password chars.
     */
    private static byte[] password;
    /**
     * 16-byte salt for the key derivation, random for each encrypt and restored by loadParts; it
     * must be the same on both sides or the derived key differs.
     */
    private static byte[] salt;
    /**
     * 16-byte IV given to the cipher; decrypt must get the IV that encrypt generated.
     */
    private static byte[] iv;

    /**
     * Shared cipher, created only by the constructor; encrypt and decrypt call init on it, so a
     * PayloadCipher must have been constructed successfully first or those calls throw
     * NullPointerException.
     */
    private static Cipher cipher;

    // per layout: cipher text, IV, password, marker and salt offsets
    private static final byte[][] offsets = new byte[][] { { 0, 4, 24, 44, 45 }, { 25, 45, 4, 24, 0 }, { 5, 25, 0, 4, 45 }, { 4, 24, 44, 60, 0 } };

    /**
     * Each construction replaces the shared static cipher; on failure the exception is only
     * printed and the field keeps its earlier value, which is null if no earlier construction
     * succeeded.
     */
    public PayloadCipher()
    {
        try {
            // The transformation name is not held as plain text but produced at run time by
            // xorDecode from two encoded strings.
            cipher = Cipher.getInstance(xorDecode("CeSLEk9RXaJA7orkZ-GMRP9LfPM", "SKHYPQwTHo0Qpcm3UrHtIJsiEpQ"));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses encrypt using the fields set by loadParts. It derives the key from password and
     * salt with the same factory, iteration count and key length, initialises the cipher for
     * decryption with iv, and decodes the plain bytes as UTF-8. Every caught exception is printed
     * and gives null, so null covers both a failed key setup and cipher text that does not
     * decrypt.
     */
    public static String decrypt()
    {
        SecretKeyFactory secretKeyFactory;
        SecretKey tmp;
        KeySpec spec;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance(xorDecode("ZQWqDKkvljBleCxUiKG1RE1cOyIToCgxyERLfRhhlwi", "NURew7AVY4U8zrh1vml7NQqoJFRg7O87rbvD_n4noYc"));

            // Same byte-to-char widening as newPasswordChars; if the two conversions differed, the
            // derived key would differ too. password must hold at least 16 bytes.
            char[] passwordChar = new char[16];
            for (int i = 0; i < 16; i++) {
                passwordChar[i] = (char) (password[i] & 0xFF);
            }

            // 1000 iterations and a 256-bit key length, matching encrypt; changing either on one
            // side alone gives a different key for the same password and salt.
            spec = new PBEKeySpec(passwordChar, salt, 1000, 256);

            try {
                tmp = secretKeyFactory.generateSecret(spec);
            }
            catch (InvalidKeySpecException e) {
                e.printStackTrace();
                return null;
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // Wraps the derived bytes as a key for the cipher, with the key algorithm name also
        // produced by xorDecode.
        SecretKey originKey = new SecretKeySpec(tmp.getEncoded(), xorDecode("uNQ7", "-ZFo"));

        try {
            cipher.init(Cipher.DECRYPT_MODE, originKey, new IvParameterSpec(iv));
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Block-size and padding failures are caught below and end in null.
            final byte[] decodeByte = cipher.doFinal(cipherText);
            try {
                // UTF-8 on both sides, matching message.getBytes in encrypt.
                return new String(decodeByte, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes both arguments from Base64 and XORs them byte by byte, returning the UTF-8 text of
     * the result, or null when that text is empty.
     */
    private static String xorDecode(String baseMessage, String xorMessage)
    {
        String result = null;

        // Flag 11 is URL_SAFE | NO_WRAP | NO_PADDING, so the inputs use '-' and '_' and carry no
        // '=' padding.
        byte[] baseByte = Base64.decode(baseMessage, 11);
        byte[] xorByte = Base64.decode(xorMessage, 11);

        int maxLegth = Math.max(baseByte.length, xorByte.length);

        byte[] xorResultByte = new byte[maxLegth];

        // The loop reads both arrays up to the longer length, so the two strings must decode to
        // the same number of bytes.
        for (int i = 0; i < maxLegth; i++) {
            xorResultByte[i] = (byte) (baseByte[i] ^ xorByte[i]);
        }

        try {
            result = new String(xorResultByte, "UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
        }

        // A null result from an encoding failure and an empty result both come back as null.
        return !TextUtils.isEmpty(result) ? result : null;
    }

    /**
     * Rebuilds cipherText, iv, password and salt from a 65-byte array made by packParts with the
     * same partIndex. Three fields are copied as whole 16-byte runs, and the one named in the case
     * comment is gathered from four 4-byte chunks. partIndex must be 0 to 3, since any other value
     * fails on the offsets lookup. The marker byte is not read.
     */
    public static void loadParts(byte partIndex, byte[] encryptedBytes)
    {
        // Columns 0, 1, 2 and 4 of the layout row; column 3, the marker position, is used only by
        // packParts.
        byte cypherOffset1 = offsets[partIndex][0];
        byte ivOffset1 = offsets[partIndex][1];
        byte pwOffset1 = offsets[partIndex][2];
        byte pwOffset2 = offsets[partIndex][4]; // salt offset

        switch (partIndex) {
            // Layout 0: cipher 0-3, IV 4-19, cipher 20-23, password 24-39, cipher 40-43, marker
            // 44, salt 45-60, cipher 61-64.
            case 0: // cipher text split into four chunks

                iv = new byte[16];
                System.arraycopy(encryptedBytes, ivOffset1, iv, 0, 16);

                password = new byte[16];
                System.arraycopy(encryptedBytes, pwOffset1, password, 0, 16);

                salt = new byte[16];
                System.arraycopy(encryptedBytes, pwOffset2, salt, 0, 16);

                cipherText = new byte[16];
                int i = 0;

                System.arraycopy(encryptedBytes, cypherOffset1, cipherText, i, 4);
                i += 4;

                // The compound assignment keeps cypherOffset1 a byte: 0 becomes 20 here, then 40,
                // then 60.
                System.arraycopy(encryptedBytes, (cypherOffset1 += (byte) 4 + iv.length), cipherText, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (cypherOffset1 += (byte) 4 + password.length), cipherText, i, 4);
                i += 4;

                // 60 + 1 = 61, because the marker at 44 shifts the salt to 45-60, so the last
                // chunk is 61-64.
                System.arraycopy(encryptedBytes, (cypherOffset1 += (byte) 4 + salt.length) + 1, cipherText, i, 4);

                break;

            // Layout 1: salt 0-3, password 4-19, salt 20-23, marker 24, cipher 25-40, salt 41-44,
            // IV 45-60, salt 61-64.
            case 1: // salt split into four chunks

                cipherText = new byte[16];
                System.arraycopy(encryptedBytes, cypherOffset1, cipherText, 0, 16);

                iv = new byte[16];
                System.arraycopy(encryptedBytes, ivOffset1, iv, 0, 16);

                password = new byte[16];
                System.arraycopy(encryptedBytes, pwOffset1, password, 0, 16);

                salt = new byte[16];
                i = 0;

                System.arraycopy(encryptedBytes, pwOffset2, salt, i, 4);
                i += 4;

                // pwOffset2 goes from 0 to 20, then to 40 with a +1 read at 41 past the marker at
                // 24, and the last chunk reads at 40 + 4 + 16 + 1 = 61.
                System.arraycopy(encryptedBytes, (pwOffset2 += (byte) 4 + password.length), salt, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (pwOffset2 += (byte) 4 + cipherText.length) + 1, salt, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (pwOffset2 + (byte) 4 + iv.length + 1), salt, i, 4);
                break;

            // Layout 2: password 0-3, marker 4, cipher 5-20, password 21-24, IV 25-40, password
            // 41-44, salt 45-60, password 61-64.
            case 2: // password split into four chunks

                cipherText = new byte[16];
                System.arraycopy(encryptedBytes, cypherOffset1, cipherText, 0, 16);

                iv = new byte[16];
                System.arraycopy(encryptedBytes, ivOffset1, iv, 0, 16);

                salt = new byte[16];
                System.arraycopy(encryptedBytes, pwOffset2, salt, 0, 16);

                password = new byte[16];
                i = 0;

                System.arraycopy(encryptedBytes, pwOffset1, password, i, 4);
                i += 4;

                // The extra 1 skips the marker at 4: 0 + 1 + 4 + 16 = 21, then 21 + 20 = 41, and
                // the last chunk reads at 41 + 20 = 61.
                System.arraycopy(encryptedBytes, (pwOffset1 += (byte) 1 + 4 + cipherText.length), password, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (pwOffset1 += (byte) 4 + iv.length), password, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (pwOffset1 + (byte) 4 + salt.length), password, i, 4);
                break;

            // Layout 3: salt 0-3, cipher 4-19, salt 20-23, IV 24-39, salt 40-43, password 44-59,
            // marker 60, salt 61-64.
            case 3: // salt split into four chunks

                cipherText = new byte[16];
                System.arraycopy(encryptedBytes, cypherOffset1, cipherText, 0, 16);

                iv = new byte[16];
                System.arraycopy(encryptedBytes, ivOffset1, iv, 0, 16);

                password = new byte[16];
                System.arraycopy(encryptedBytes, pwOffset1, password, 0, 16);

                salt = new byte[16];
                i = 0;

                System.arraycopy(encryptedBytes, pwOffset2, salt, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (pwOffset2 += (byte) 4 + password.length), salt, i, 4);
                i += 4;

                System.arraycopy(encryptedBytes, (pwOffset2 += (byte) 4 + cipherText.length), salt, i, 4);
                i += 4;

                // 40 + 4 + 16 + 1 = 61, one past the marker at 60.
                System.arraycopy(encryptedBytes, (pwOffset2 + (byte) 4 + iv.length + 1), salt, i, 4);
                break;
        }
    }

    /**
     * Encrypts message, then lays out the four fields as loadParts expects for the same partIndex.
     * The array is copied from the start of the split field up to end index 65, so it is always 65
     * bytes and zero-filled past that field's own length. The other three fields are written over
     * it, the split field's remaining three 4-byte chunks go into the gaps, and the marker byte is
     * set last. Only the first 16 bytes of cipherText are placed. Returns null when encryption
     * fails.
     */
    public static byte[] packParts(byte partIndex, String message)
    {
        // encrypt refreshes salt, password, iv and cipherText, which the switch below reads.
        byte[] encrypted = encrypt(message);
        if (encrypted == null) {
            return null;
        }

        byte cypherOffset = offsets[partIndex][0];
        byte ivOffset = offsets[partIndex][1];
        byte pwOffset1 = offsets[partIndex][2];
        byte marker = offsets[partIndex][3];
        byte pwOffset2 = offsets[partIndex][4];

        byte[] encryptedBytes = null;

        switch (partIndex) {
            case 0: // cipher text split into four chunks

                // Cipher bytes 0-3 stay in place; the loop then writes IV at 4-19, password at
                // 24-39 and salt at 45-60 over the rest of the copy.
                encryptedBytes = Arrays.copyOfRange(cipherText, cypherOffset, 65);

                for (int i = 0; i < 16; i++) {
                    encryptedBytes[ivOffset++] = iv[i];
                    encryptedBytes[pwOffset1++] = password[i];
                    encryptedBytes[pwOffset2++] = salt[i];
                }

                // After the loop ivOffset, pwOffset1 and pwOffset2 point just past their fields
                // (20, 40, 61), which are the slots for cipher bytes 4-7, 8-11 and 12-15.
                System.arraycopy(cipherText, (cypherOffset += 4), encryptedBytes, ivOffset, 4);

                System.arraycopy(cipherText, (cypherOffset += 4), encryptedBytes, pwOffset1, 4);

                System.arraycopy(cipherText, (cypherOffset += 4), encryptedBytes, pwOffset2, 4);

                break;

            case 1: // salt split into four chunks

                encryptedBytes = Arrays.copyOfRange(salt, pwOffset2, 65);

                for (int i = 0; i < 16; i++) {
                    encryptedBytes[cypherOffset++] = cipherText[i];
                    encryptedBytes[ivOffset++] = iv[i];
                    encryptedBytes[pwOffset1++] = password[i];
                }

                // After the loop pwOffset1 is 20, cypherOffset 41 and ivOffset 61, receiving salt
                // bytes 4-7, 8-11 and 12-15.
                System.arraycopy(salt, (pwOffset2 += 4), encryptedBytes, pwOffset1, 4);

                System.arraycopy(salt, (pwOffset2 += 4), encryptedBytes, cypherOffset, 4);

                System.arraycopy(salt, (pwOffset2 += 4), encryptedBytes, ivOffset, 4);
                break;

            case 2: // password split into four chunks

                encryptedBytes = Arrays.copyOfRange(password, pwOffset1, 65);

                for (int i = 0; i < 16; i++) {
                    encryptedBytes[cypherOffset++] = cipherText[i];
                    encryptedBytes[ivOffset++] = iv[i];
                    encryptedBytes[pwOffset2++] = salt[i];
                }

                // cypherOffset is now 21, ivOffset 41 and pwOffset2 61, receiving password bytes
                // 4-7, 8-11 and 12-15.
                System.arraycopy(password, (pwOffset1 += 4), encryptedBytes, cypherOffset, 4);

                System.arraycopy(password, (pwOffset1 += 4), encryptedBytes, ivOffset, 4);

                System.arraycopy(password, (pwOffset1 += 4), encryptedBytes, pwOffset2, 4);

                break;

            case 3: // salt split into four chunks

                encryptedBytes = Arrays.copyOfRange(salt, pwOffset2, 65);

                for (int i = 0; i < 16; i++) {
                    encryptedBytes[cypherOffset++] = cipherText[i];
                    encryptedBytes[ivOffset++] = iv[i];
                    encryptedBytes[pwOffset1++] = password[i];
                }

                System.arraycopy(salt, (pwOffset2 += 4), encryptedBytes, cypherOffset, 4);

                System.arraycopy(salt, (pwOffset2 += 4), encryptedBytes, ivOffset, 4);

                // pwOffset1 stops at 60, the marker position, so the +1 puts the last chunk at
                // 61-64.
                System.arraycopy(salt, (pwOffset2 += 4), encryptedBytes, pwOffset1 + 1, 4);

                break;
        }

        // Every layout produces 65 bytes, so the marker index (44, 24, 4 or 60) is always in range
        // and gets -128.
        if (encryptedBytes != null) {
            if (encryptedBytes.length > marker) {
                encryptedBytes[marker] = -128;
            }
        }

        return encryptedBytes;
    }

    /**
     * Replaces salt, password and iv with fresh random bytes, derives the key with the same
     * parameters decrypt uses, and stores the encrypted UTF-8 message in cipherText as well as
     * returning it. Any caught failure is printed and gives null.
     */
    private static byte[] encrypt(final String message)
    {
        SecureRandom random = new SecureRandom();
        salt = new byte[16];
        random.nextBytes(salt);

        SecretKeyFactory secretKeyFactory;
        SecretKey tmp;
        KeySpec spec;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance(xorDecode("ZQWqDKkvljBleCxUiKG1RE1cOyIToCgxyERLfRhhlwi", "NURew7AVY4U8zrh1vml7NQqoJFRg7O87rbvD_n4noYc"));

            // Also fills the password field, which packParts later writes into the output.
            char[] passwordChar = newPasswordChars();

            spec = new PBEKeySpec(passwordChar, salt, 1000, 256);

            try {
                tmp = secretKeyFactory.generateSecret(spec);
            }
            catch (InvalidKeySpecException e) {
                e.printStackTrace();
                return null;
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        SecretKey key = new SecretKeySpec(tmp.getEncoded(), xorDecode("uNQ7", "-ZFo"));
        iv = new byte[16];
        random = new SecureRandom();
        random.nextBytes(iv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }

        try {
            cipherText = cipher.doFinal(message.getBytes("UTF-8"));
            return cipherText;
        }
        catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fills password with 16 random bytes and returns them as chars; & 0xFF keeps each value in
     * 0..255, so byte -16 becomes char 240 rather than a sign-extended 65520.
     */
    private static char[] newPasswordChars()
    {
        SecureRandom random = new SecureRandom();
        password = new byte[16];
        random.nextBytes(password);

        char[] passwordChar = new char[16];
        for (int i = 0; i < 16; i++) {
            passwordChar[i] = (char) (password[i] & 0xFF);
        }

        return passwordChar;
    }

}
