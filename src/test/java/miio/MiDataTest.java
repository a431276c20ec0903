/*
 * JUnit tests for MiData using a fixed 16-byte token and an ASCII JSON command. They check
 * encryption to a known ciphertext and IV, copying into a target at an offset, decryption from
 * inside a larger array, and rejection of bad input. MiPacketTest reuses these constants through
 * static imports.
 */
package miio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

public class MiDataTest {

    static final byte[] TOKEN = DatatypeConverter.parseHexBinary("00112233445566778899aabbccddeeff");
    static final byte[] COMMAND = "{\"id\":1,\"method\":\"get_prop\",\"params\":[\"power\"]}"
            .getBytes(StandardCharsets.US_ASCII);
    static final byte[] CIPHERTEXT = DatatypeConverter.parseHexBinary(
            "a5516ec6151955dc2bb2d43e7c84c1833ad6abd2560c09de4318b095b7713e23"
            + "0bbed4ee40764c0304f323716693cc0a");

    @Test
    public void encryptsWithTheTokensKeyAndIv() throws Exception {
        MiData miData = new MiData(TOKEN, COMMAND);

        // The 47-byte command encrypts to 48 bytes.
        assertEquals(48, miData.get_length());
        assertArrayEquals(CIPHERTEXT, miData.get_data());
        assertArrayEquals(DatatypeConverter.parseHexBinary("6f434fa9acd75da73e5fb999f641cda2"),
                miData.getIv(TOKEN));

        // The two leading bytes check that build_data writes at the given offset, so bytes 2 to 49
        // must equal the ciphertext.
        byte[] target = new byte[50];
        miData.build_data(2, target);
        assertArrayEquals(CIPHERTEXT, Arrays.copyOfRange(target, 2, 50));
    }

    @Test
    public void decryptsAtAnOffset() throws Exception {
        // Three leading bytes mean decryption must start at offset 3, not at index 0.
        byte[] data = new byte[CIPHERTEXT.length + 3];
        System.arraycopy(CIPHERTEXT, 0, data, 3, CIPHERTEXT.length);

        assertArrayEquals(COMMAND, new MiData(TOKEN, data, 3, CIPHERTEXT.length).get_data());
    }

    @Test
    public void rejectsBadLengthsAndPadding() {
        byte[] badPadding = CIPHERTEXT.clone();
        // Flipping one bit of byte 31 must make decryption throw. Lengths 15 and 0 must also be
        // rejected.
        badPadding[31] ^= 1;

        assertDecryptThrows(CIPHERTEXT, 15);
        assertDecryptThrows(CIPHERTEXT, 0);
        assertDecryptThrows(badPadding, 48);
    }

    /**
     * Any exception passes; if the constructor returns, the test fails and reports the length.
     */
    private static void assertDecryptThrows(byte[] data, int length) {
        try {
            new MiData(TOKEN, data, 0, length);
            fail("decrypted " + length + " bytes");
        } catch (Exception expected) {
        }
    }
}
