/*
 * Creates 256-bit AES keys, and encrypts or decrypts strings as uppercase hex text. encrypt turns
 * a string into bytes, ciphers them, then hex-encodes the result. decrypt runs the reverse path
 * through stringToBytes. getPersistentSecretKey gives the same key across runs: it reads the raw
 * key bytes from a private app file, or makes and writes one on the first call. Text only decrypts
 * with the same key that encrypted it.
 */
package com.ralrevio.common.encrypt;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptionHelper contains helper methods for encrypting and decrypting data using the 256 bit AES algorithm.
 */
public class EncryptionHelper {
    
    
    
    /**
     * Generates a new secret key.
     * 
     * @return A secret key.
     */
    public static SecretKey createSecretKey() {
        try {
            SecureRandom random = new SecureRandom();
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256, random);
            SecretKey key = keyGen.generateKey();
            return key;
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Reached only if the runtime lacks the AES KeyGenerator, which the caller can't
            // recover from.
            throw new AssertionError();
        }
    }
    
    /**
     * Decrypts a hex string with the given secret key.
     * 
     * @param key The secret key.
     * @param encryptedHex The encrypted hex string.
     * @return The decrypted string.
     * @throws InvalidKeyException If the secret key is invalid.
     * @throws BadPaddingException If there is a problem decrypting the string for any reason.
     */
    public static String decrypt(SecretKey key, String encryptedHex) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // ECB mode takes no IV, so decrypt needs only the key and the hex text. The same key and
        // plaintext always give the same hex.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] encrypted = stringToBytes(encryptedHex);
        // A wrong key or altered text usually throws BadPaddingException here. An odd-length input
        // has already lost its last hex digit in stringToBytes.
        byte[] decrypted = cipher.doFinal(encrypted);
        // Decodes with the platform default charset, which must match the one encrypt used in
        // getBytes for non-ASCII text to survive.
        return new String(decrypted);
    }
    
    /**
     * Encrypts a string with a given secret key.
     * 
     * @param key The secret key.
     * @param decryptedHex The value to be encrypted.
     * @return The encrypted value as a hex string.
     * @throws InvalidKeyException If the secret key is invalid.
     */
    public static String encrypt(SecretKey key, String decryptedHex) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The argument is plain text encoded with the default charset. It is not parsed as hex.
        byte[] cleartext = decryptedHex.getBytes();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte input gives 16 bytes, or 32
        // hex characters. A 16-byte input gives 32 bytes.
        byte[] encrypted = cipher.doFinal(cleartext);
        return bytesToString(encrypted);
    }
    
    /**
     * Retrieves the stored secret key, or generates and stores a new key.
     * 
     * @param context The context.
     * @param filename The filename for the stored secret key.
     * @return The secret key.
     * @throws IOException If there is a problem reading/writing to the file.
     */
    public static SecretKey getPersistentSecretKey(Context context, String filename) throws NoSuchAlgorithmException, IOException {
        try {
            // Read the key file
            FileInputStream fis = context.openFileInput(filename);
            int inSize = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            // Reads the whole file in 1024-byte chunks, so a 32-byte key takes one pass.
            while ((inSize = fis.read(bytes)) != -1) {
                bos.write(bytes,0,inSize);
            }
            fis.close();
            byte[] array = bos.toByteArray();
            bos.close();
            // The file bytes become the key unchanged. If their length isn't a valid AES key size,
            // the error appears later as InvalidKeyException in cipher.init.
            return new SecretKeySpec(array, "AES");
        } catch (FileNotFoundException e) {
            // Create a new key
            SecureRandom random = new SecureRandom();
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256, random);
            SecretKey key = keyGen.generateKey();
            // Write the new key to file
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(key.getEncoded());
            fos.close();
            return key;
        }
    }
    
    /**
     * Converts bytes to string.
     * 
     * @param bytes The bytes to convert.
     * @return A hex string.
     */
    private static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking removes sign extension, so byte -1 becomes 255 and then "ff".
            int i = b & 0xFF;
            // Without this pad, a byte such as 0x0A would add only "a". That would give an
            // odd-length string which stringToBytes would misread.
            if (i < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(i));
        }
        return sb.toString().toUpperCase();
    }
    
    /**
     * Converts a hex string to bytes.
     * 
     * @param hexString The hex string.
     * @return Bytes.
     */
    private static byte[] stringToBytes(String hexString) {
        // Integer division drops a trailing odd character, so "0AF" yields one byte, 0x0A.
        int len = hexString.length()/2;
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // parseInt accepts either case and throws NumberFormatException on non-hex pairs. "FF"
            // parses to 255, and the cast turns it into byte -1.
            b[i] = (byte) Integer.parseInt(hexString.substring(pos, pos + 2), 16);
        }
        return b;
    }
}
