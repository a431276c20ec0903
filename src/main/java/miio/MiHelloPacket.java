/*
 * Builds the 32-byte hello packet: magic 0x21 0x31, a length field of 0x0020 (32, header only) and
 * the remaining 28 bytes set to 0xff.
 */
package miio;

import java.util.Arrays;

public class MiHelloPacket extends MiPacket {

    public MiHelloPacket() {
        raw_data = new byte[HEADER_LENGTH];
        raw_data[offset + 0] = 0x21;
        raw_data[offset + 1] = 0x31;
        raw_data[offset + 2] = 0x00;
        raw_data[offset + 3] = 0x20;
        Arrays.fill(raw_data, offset + 4, offset + HEADER_LENGTH, (byte) 0xff);
    }
}
