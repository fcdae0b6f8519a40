package stream;

import com.google.zxing.common.BitArray;

/**
 * Writes a fixed value in the given number of bits.
 */
public final class SegmentWriter extends ChainedWriter {
    private final int value;
    private final int bitCount;

    public SegmentWriter(ChainedWriter parent, int value, int bitCount) {
        super(parent);
        this.value = value;
        this.bitCount = bitCount;
    }

    @Override
    public void write(BitArray map, byte[] buffer) {
        map.appendBits(value, bitCount);
    }
}
