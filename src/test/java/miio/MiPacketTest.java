/*
 * JUnit tests for MiHelloPacket and MiPacket, reusing MiDataTest's token, command and ciphertext.
 * HEADER and BARE are fixed header bytes. Their first four bytes are the magic 0x2131 and a total
 * length; the device id is at bytes 8 to 11, the stamp at 12 to 15 and the 16-byte checksum at 16
 * to 31. The tests cover building packets, parsing at an offset, rejecting a wrong magic,
 * verifying the checksum and deriving the device type from the device id.
 */
package miio;

import static miio.MiDataTest.CIPHERTEXT;
import static miio.MiDataTest.COMMAND;
import static miio.MiDataTest.TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

public class MiPacketTest {

    /**
     * Declares length 0x0050, which is 80 bytes, for device 0x07fb1234 with stamp 5.
     */
    static final byte[] HEADER = DatatypeConverter.parseHexBinary(
            "213100500000000007fb123400000005b75ef12420cc367b5ca28a02ab4f7c9b");
    /**
     * A complete 32-byte packet with no payload, for device 0x0dff0042 with stamp 0xabcd.
     */
    static final byte[] BARE = DatatypeConverter.parseHexBinary(
            "21310020000000000dff00420000abcdce613c9a3f1e6e534b6343fdef1cdfef");

    /**
     * The 32-byte header plus the 48-byte ciphertext fill the 80 bytes that the length field
     * declares.
     */
    static byte[] packet() {
        byte[] packet = Arrays.copyOf(HEADER, 80);
        System.arraycopy(CIPHERTEXT, 0, packet, 32, 48);
        return packet;
    }

    @Test
    public void helloPacket() throws Exception {
        // Length 0x0020 is 32 and every other byte is 0xff, so the parsed device id is 0xffffffff.
        byte[] expected = new byte[32];
        Arrays.fill(expected, (byte) 0xff);
        expected[0] = 0x21;
        expected[1] = 0x31;
        expected[2] = 0x00;
        expected[3] = 0x20;

        MiHelloPacket hello = new MiHelloPacket();
        assertArrayEquals(expected, hello.get_data());

        MiPacket parsed = new MiPacket(TOKEN, hello);
        assertEquals(0xffffffffl, parsed.get_device_id());
        assertArrayEquals(Arrays.copyOfRange(expected, 16, 32), parsed.get_crc());
        // A 32-byte packet carries no payload, so no MiData is parsed.
        assertNull(parsed.get_midata());
    }

    @Test
    public void buildsPackets() throws Exception {
        assertArrayEquals(packet(), new MiPacket(0x07fb1234l, 5, TOKEN, new MiData(TOKEN, COMMAND)).get_data());
        // A null MiData gives a header-only packet with length 0x20.
        assertArrayEquals(BARE, new MiPacket(0x0dff0042l, 0xabcd, TOKEN, null).get_data());
    }

    @Test
    public void parsesAtAnOffset() throws Exception {
        byte[] data = new byte[83];
        System.arraycopy(packet(), 0, data, 3, 80);

        // The anonymous subclass's initializer runs after the constructor and reads the protected
        // length field, which must be the 80 declared in the header.
        MiPacket parsed = new MiPacket(TOKEN, data, 3) {{
            assertEquals(80, length);
        }};

        assertEquals(0x07fb1234l, parsed.get_device_id());
        assertArrayEquals(Arrays.copyOfRange(HEADER, 16, 32), parsed.get_crc());
        // The 48 bytes after the header decrypt back to the command.
        assertArrayEquals(COMMAND, parsed.get_midata().get_data());
        assertTrue(parsed.check_crc());
        assertNull(new MiPacket(TOKEN, BARE, 0).get_midata());
    }

    @Test
    public void rejectsWrongMagic() {
        byte[] data = BARE.clone();
        // Changing the magic to 0x2132 must throw with exactly this message.
        data[1] = 0x32;
        try {
            new MiPacket(TOKEN, data, 0);
            fail();
        } catch (Exception e) {
            assertEquals("Incorrect MAGIC number", e.getMessage());
        }
    }

    @Test
    public void checksTheChecksum() throws Exception {
        byte[] changed = packet();
        // Byte 15 is the last byte of the stamp, so the stored checksum no longer matches.
        changed[15] ^= 1;
        byte[] shortLength = BARE.clone();
        // Length 0x1f declares 31 bytes, one fewer than BARE holds, and check_crc must report
        // false.
        shortLength[3] = 0x1f;
        byte[] otherToken = TOKEN.clone();
        otherToken[0] ^= 1;

        assertTrue(new MiPacket(TOKEN, BARE, 0).check_crc());
        assertFalse(new MiPacket(TOKEN, changed, 0).check_crc());
        assertFalse(new MiPacket(otherToken, BARE, 0).check_crc());
        // A 15-byte token and a null token must both give false rather than throw.
        assertFalse(new MiPacket(Arrays.copyOf(TOKEN, 15), BARE, 0).check_crc());
        assertFalse(new MiPacket(null, BARE, 0).check_crc());
        assertFalse(new MiPacket(TOKEN, shortLength, 0).check_crc());
    }

    @Test
    public void deviceTypeFromTheUpperBits() throws Exception {
        // Neighbouring ids 0x07fb1234 and 0x07fc1234 give 2 and 0, so a type boundary lies between
        // them. Ids 0x0dff0042 and 0x07a40001 both give 1.
        assertEquals(1, new MiPacket(0x0dff0042l, 0, TOKEN, null).get_device_type_id());
        assertEquals(1, new MiPacket(0x07a40001l, 0, TOKEN, null).get_device_type_id());
        assertEquals(2, new MiPacket(0x07fb1234l, 0, TOKEN, null).get_device_type_id());
        assertEquals(0, new MiPacket(0x07fc1234l, 0, TOKEN, null).get_device_type_id());
    }
}
