/*
 * Parses four command-line arguments: a hex token, a hex device id, a hex stamp and the command
 * text. It prints the hello packet's bytes and then builds and prints an encrypted command packet.
 * Finally it parses that packet back with the same token and prints the device id, device type,
 * checksum result and decrypted payload.
 */
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

import miio.MiData;
import miio.MiHelloPacket;
import miio.MiPacket;

/**
 * Prints the hello packet, a command packet for TOKEN DEVICE_ID STAMP COMMAND, and that packet
 * parsed back with the token.
 */
public class MiioExample {

    public static void main(String[] args) throws Exception {
        // The token must be an even-length hex string, or parseHexBinary throws.
        byte[] token = DatatypeConverter.parseHexBinary(args[0]);
        // Radix 16, so "7fb1234" gives 0x07fb1234.
        long deviceId = Long.parseLong(args[1], 16);
        long stamp = Long.parseLong(args[2], 16);
        byte[] command = args[3].getBytes(StandardCharsets.UTF_8);

        System.out.println("hello:   " + DatatypeConverter.printHexBinary(new MiHelloPacket().get_data()));

        byte[] packet = new MiPacket(deviceId, stamp, token, new MiData(token, command)).get_data();
        System.out.println("command: " + DatatypeConverter.printHexBinary(packet));

        // Offset 0 because the built packet starts at index 0 of its own array.
        MiPacket parsed = new MiPacket(token, packet, 0);
        System.out.println("device id:   " + Long.toHexString(parsed.get_device_id()));
        System.out.println("device type: " + parsed.get_device_type_id());
        System.out.println("check_crc:   " + parsed.check_crc());
        System.out.println("payload:     " + new String(parsed.get_midata().get_data(), StandardCharsets.UTF_8));
    }
}
