/*
 * Encrypts a plaintext payload, or decrypts a slice of a received buffer, using AES in CBC mode
 * with PKCS7 padding, and holds the result so packet code can size and copy it. Both directions
 * derive the key as the MD5 of the token and the IV as the MD5 of that key followed by the token,
 * so both ends must use the same token.
 */
package miio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MiData {

    static {
        // The "PKCS7Padding" transformation name is served by the BouncyCastle provider registered
        // here, once per class load.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Holds ciphertext after the first constructor and plaintext after the second.
     */
    private byte[] raw_data = null;

    public MiData(byte[] token, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        byte[] key = getMd5(token);
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        byte[] iv = getIv(token);
        IvParameterSpec ivps = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, sks, ivps);
        // Output is padded up to the next multiple of 16: 20 input bytes give 32, and 16 bytes
        // also give 32 because a full pad block is added.
        raw_data = cipher.doFinal(data);
    }

    public MiData(byte[] token, byte[] data, int offset, int length) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec sks = new SecretKeySpec(getMd5(token), "AES");
        IvParameterSpec ivps = new IvParameterSpec(getIv(token));
        cipher.init(Cipher.DECRYPT_MODE, sks, ivps);
        raw_data = cipher.doFinal(data, offset, length);
    }

    public int get_length() {
        return raw_data.length;
    }

    public void build_data(int offset, byte[] target) {
        // The target array needs offset + get_length() bytes of room.
        System.arraycopy(raw_data, 0, target, offset, raw_data.length);
    }

    public byte[] get_data() {
        // Returns the held array itself, so changes made by the caller affect this object.
        return raw_data;
    }

    private byte[] getMd5(byte[] token) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(token);
        return md.digest();
    }

    // IV = MD5(MD5(token) + token)
    public byte[] getIv(byte[] token) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(getMd5(token));
        md.update(token);
        return md.digest();
    }
}
