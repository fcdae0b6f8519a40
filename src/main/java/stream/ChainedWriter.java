/*
 * Base of a linked chain of writers over a BitArray and a byte buffer. appendSegment and
 * appendBlock return a new SegmentWriter or BlockWriter built with the receiver passed in, and
 * ROOT starts chains with a null parent.
 */
package stream;

import com.google.zxing.common.BitArray;

public abstract class ChainedWriter {

    public static final ChainedWriter ROOT = new SegmentWriter(null, 0, 0);

    public final ChainedWriter parent;

    public ChainedWriter(ChainedWriter parent) {
        this.parent = parent;
    }

    public final ChainedWriter appendSegment(int left, int right) {
        return new SegmentWriter(this, left, right);
    }

    public final ChainedWriter appendBlock(int packet, int block) {
        return new BlockWriter(this, packet, block);
    }

    public abstract void write(BitArray map, byte[] buffer);

    public final ChainedWriter getParent() {
        return parent;
    }
}
