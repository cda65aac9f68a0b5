package com.renlavex.sapioutils.shared.managers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Use to encrypt and decrypt objects using a key/password
 */
public class EncryptionManager {
    /**
     * This one name serves as both the key-factory algorithm and the cipher transformation. As a
     * bare "DES" transformation, mode and padding are the provider's defaults, and the same
     * defaults must apply when decrypting.
     */
    public static final String DES_ENCRYPTION_ALGORITHM = "DES"; // Use this for the algorithm

    /**
     * Use this to save a class variable to a dataRecordManager
     * as a bytearray. Once reobtained from record manager,
     * use {@link #decryptAndReturnObject(byte[], String, String)} to retrieve the original
     * object.
     *
     * @param objectToStore {@link Serializable} object given the class is encoded
     *
     * @param key   The key to format the bytes with
     *
     * @param encryptionAlgorithm {@link #DES_ENCRYPTION_ALGORITHM}
     *
     * @return The byte array of the encrypted object
     *
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] encryptObject(Serializable objectToStore, String key, String encryptionAlgorithm) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {

        // Closing the ObjectOutputStream flushes its buffered block data into baos. Reading baos
        // before the close can return incomplete bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        // Write the class to output
        oos.writeObject(objectToStore);
        oos.close();

        // Get byte representation
        byte[] serializedObject = baos.toByteArray();

        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key,encryptionAlgorithm);

        // DES works in 8-byte blocks, so with PKCS5 padding the output grows to the next multiple
        // of 8: 50 serialized bytes give 56, and 48 also give 56.
        return cipher.doFinal(serializedObject);
    }

    /**
     * Use this to get back the encrypted object generated
     * by {@link #encryptObject(Serializable, String, String)}.
     *
     * @param encryptedBytes The encrypted bytes
     *
     * @param key The key used for decoding
     *
     * @param encryptionAlgorithm {@link #DES_ENCRYPTION_ALGORITHM}
     *
     * @return Returns the original object that was encrypted
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws ClassNotFoundException
     */
    public static Object decryptAndReturnObject(byte[] encryptedBytes, String key, String encryptionAlgorithm) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, ClassNotFoundException {

        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, encryptionAlgorithm);
        // A wrong key or altered bytes usually fail here with BadPaddingException. If the padding
        // happens to check out, the stream header check below fails instead.
        byte[] serializedObject = cipher.doFinal(encryptedBytes);

        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedObject));
        // The stored object's class must be on this classpath, or readObject throws
        // ClassNotFoundException. Callers cast the result themselves.
        Object decodedObject = ois.readObject();
        ois.close();

        return decodedObject;
    }

    /**
     * Creates the cipher object with the given parameters
     *
     * @param encryptMode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     *
     * @param key The key used for encoding/decoding
     *
     * @return The Cipher
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     */
    private static Cipher getCipher(int encryptMode, String key, String encryptionAlgorithm) throws NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidKeyException, NoSuchPaddingException {
        // DESKeySpec uses only the first 8 bytes of the key, so shorter keys throw
        // InvalidKeyException and keys sharing their first 8 bytes act as the same key. getBytes()
        // uses the platform charset, so a non-ASCII key can give different bytes on different
        // platforms. Because the spec is always DES, encryptionAlgorithm has to name a factory
        // that accepts a DESKeySpec.
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encryptionAlgorithm);
        SecretKey secretKey = keyFactory.generateSecret(dks);

        Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
        cipher.init(encryptMode, secretKey);
        return cipher;
    }
}
