// Stand-in for the Decoro input-mask library (not served by the registries):
// fills the digit slots in order, matching or adding the fixed characters; a terminated mask
// shows no fixed characters after the last digit filled.
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

public class MaskImpl implements Mask {
    private final Slot[] slots;

    private MaskImpl(Slot[] slots) {
        this.slots = new Slot[slots.length];
        for (int i = 0; i < slots.length; i++) this.slots[i] = slots[i].copy();
    }

    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    @Override
    public int insertFront(CharSequence input) {
        for (Slot slot : slots) slot.value = null;
        int pos = 0;
        for (int i = 0; i < input.length() && pos < slots.length; i++) {
            char c = input.charAt(i);
            while (pos < slots.length && slots[pos].fixed != null && slots[pos].fixed != c) pos++;
            if (pos == slots.length) break;
            if (slots[pos].fixed != null) {
                pos++;
            } else if (Character.isDigit(c)) {
                slots[pos++].value = c;
            }
        }
        return pos;
    }

    @Override
    public String toString() {
        int last = -1;
        for (int i = 0; i < slots.length; i++) if (slots[i].value != null) last = i;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i <= last; i++) out.append(slots[i].fixed != null ? slots[i].fixed : slots[i].value);
        return out.toString();
    }
}
