/*
 * Builds and parses packets made of a 32-byte header and an optional MiData payload. The header
 * holds the magic 0x2131, the big-endian total length, four bytes left zero when building, a
 * 4-byte device id, a 4-byte stamp and a 16-byte checksum. Building writes the header, copies in
 * the encrypted payload, then replaces the checksum with an MD5 of the packet. Parsing reads the
 * fields, computes the expected checksum and decrypts the payload, after which check_crc compares
 * the two.
 */
package miio;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class MiPacket extends Packet {

    public static final int MAGIC = 0x2131;
    public static final int HEADER_LENGTH = 32;

    protected long device_id;

    protected MiData mi_data = null;

    protected byte[] crc;

    private byte[] expected_crc = null;

    public MiPacket() { }

    public MiPacket(byte[] token, Packet packet) throws Exception {
        this(token, packet.get_data(), packet.get_offset());
    }

    public MiPacket(long deviceId, long stamp, byte[] token, MiData miData) throws NoSuchAlgorithmException {
        device_id = deviceId;

        timestamp = stamp;

        mi_data = miData;
        DatatypeConverter.parseHexBinary("15bf5e3367878e8416fa270829b695895e35b5e1e005ff76c8967f1faee4d90f4321bc348f533103bfd3191448b5ca230ffc655e461f933c102f9c162d39a668");

        // For example, a 48-byte encrypted payload gives a length of 80, which is written at
        // indexes 2 and 3 as 0x00 0x50.
        length = HEADER_LENGTH + (null == mi_data ? 0 : mi_data.get_length());
        raw_data = new byte[length];

        raw_data[0] = 0x21;
        raw_data[1] = 0x31;
        raw_data[2] = (byte) ((length >> 8) & 0xff);
        raw_data[3] = (byte) (length & 0xff);

        Arrays.fill(raw_data, 4, 8, (byte) 0x00);

        // Only the low 32 bits of device_id are written, big-endian: 0x12345678 becomes 12 34 56
        // 78.
        raw_data[8]  = (byte) ((device_id  >> 24) & 0xffl);
        raw_data[9]  = (byte) ((device_id  >> 16) & 0xffl);
        raw_data[10] = (byte) ((device_id  >> 8) & 0xffl);
        raw_data[11] = (byte) ((device_id ) & 0xffl);

        raw_data[12] = (byte) ((stamp >> 24) & 0xffl);
        raw_data[13] = (byte) ((stamp >> 16) & 0xffl);
        raw_data[14] = (byte) ((stamp >> 8) & 0xffl);
        raw_data[15] = (byte) ((stamp) & 0xffl);

        // The token sits in the checksum field while the packet is hashed, so it must be at least
        // 16 bytes long.
        System.arraycopy(token, 0, raw_data, 16, 16);

        if (null != mi_data) {
            mi_data.build_data(HEADER_LENGTH, raw_data);
        }

        // Checksum field is replaced by the MD5 of the whole packet
        MessageDigest md = MessageDigest.getInstance("MD5");
        System.arraycopy(md.digest(raw_data), 0, raw_data, 16, 16);
    }

    public MiPacket(byte[] token, byte[] data, int offset) throws Exception {
        // Set to OK only after the header, checksum and payload steps finish without throwing.
        result = EProcResult.INVALID_DATA;

        if (((data[offset + 0] & 0xff) != 0x21) ||
                ((data[offset + 1] & 0xff) != 0x31)) {

            throw new Exception("Incorrect MAGIC number");
        }

        length = (((data[offset + 2] & 0xff) * 256) +
                    (data[offset + 3] & 0xff));

        // Multiplying by a long constant keeps a first byte of 0x80 or more from overflowing int:
        // 0x80 gives 2147483648 rather than a negative number.
        device_id = ((data[offset + 8] & 0xff) * 0x1000000l +
                   ((data[offset + 9] & 0xff) * 0x10000) +
                   ((data[offset + 10] & 0xff) * 0x100) +
                   (data[offset + 11] & 0xff));

        timestamp = ((data[offset + 12] & 0xff) * 0x1000000l +
                   ((data[offset + 13] & 0xff) * 0x10000) +
                   ((data[offset + 14] & 0xff) * 0x100) +
                   (data[offset + 15] & 0xff));

        crc = new byte[16];
        System.arraycopy(data, offset + 16, crc, 0, 16);

        // Checksum is the MD5 of the whole packet with the token in the checksum field
        if (null != token && token.length >= 16 &&
                length >= HEADER_LENGTH && offset + length <= data.length) {
            byte[] packet = Arrays.copyOfRange(data, offset, offset + length);
            System.arraycopy(token, 0, packet, 16, 16);
            expected_crc = MessageDigest.getInstance("MD5").digest(packet);
        }

        // Bytes after the header are decrypted with the same token; a header-only packet has no
        // MiData.
        if (length > HEADER_LENGTH) {
            mi_data = new MiData(token, data, offset + HEADER_LENGTH, length - HEADER_LENGTH);
        }

        result = EProcResult.OK;
    }

    public boolean check_crc() throws NoSuchAlgorithmException {
        if (null == crc || null == expected_crc) {
            return false;
        }

        return MessageDigest.isEqual(crc, expected_crc);
    }

    public int get_device_type_id() {
        // The type comes from bits 16 to 31 of the device id: 0x07FB0001 gives 0x07FB and so
        // returns 2, and any unmatched value returns 0.
        if (0x0dffl == ((device_id >> 16) & 0xffff)) {
            return 1;
        } else if (0x07a4l == ((device_id >> 16) & 0xffff)) {
            return 1;
        } else if (0x07fbl == ((device_id >> 16) & 0xffff)) {
            return 2;
        }

        return 0;
    }

    public long get_device_id() {
        return device_id;
    }

    public byte[] get_crc() {
        return crc;
    }

    public MiData get_midata() {
        return mi_data;
    }
}
