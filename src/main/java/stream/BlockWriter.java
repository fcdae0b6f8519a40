package stream;

import com.google.zxing.common.BitArray;

/**
 * Writes a run of bytes of the buffer in binary shift: the shift code and length, then each byte
 * in 8 bits. Runs of 32 to 62 bytes are written as two shifts, longer ones with a 16-bit length field.
 */
public final class BlockWriter extends ChainedWriter {
    private final int start;
    private final int count;

    public BlockWriter(ChainedWriter parent, int start, int count) {
        super(parent);
        this.start = start;
        this.count = count;
    }

    @Override
    public void write(BitArray map, byte[] buffer) {
        for (int i = 0; i < count; i++) {
            if (i == 0 || (i == 31 && count <= 62)) {
                map.appendBits(31, 5);
                if (count > 62) {
                    map.appendBits(count - 31, 16);
                } else if (i == 0) {
                    map.appendBits(Math.min(count, 31), 5);
                } else {
                    map.appendBits(count - 31, 5);
                }
            }
            map.appendBits(buffer[start + i], 8);
        }
    }
}
