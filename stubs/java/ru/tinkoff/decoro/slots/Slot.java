// Stand-in for the Decoro input-mask library (not served by the registries):
// one position of a mask, either a fixed decoration character or a digit to fill in.
package ru.tinkoff.decoro.slots;

public class Slot {
    public final Character fixed;
    public Character value;

    public Slot(Character fixed) {
        this.fixed = fixed;
    }

    public Slot copy() {
        return new Slot(fixed);
    }
}
