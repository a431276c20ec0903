/*
 * Holds a packet's raw bytes with its offset and length inside them, plus a timestamp and result.
 */
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

/**
 * A packet's bytes: raw_data holds it from offset, length long.
 */
public class Packet {

    protected byte[] raw_data = null;

    protected int offset = 0;

    protected int length;

    protected long timestamp;

    protected EProcResult result;

    /**
     * Returns the whole backing array; pair it with get_offset.
     */
    public byte[] get_data() {
        return raw_data;
    }

    public int get_offset() {
        return offset;
    }
}
