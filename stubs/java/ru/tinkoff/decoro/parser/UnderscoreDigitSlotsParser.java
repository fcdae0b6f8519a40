// Stand-in for the Decoro input-mask library (not served by the registries):
// each '_' of a template is a digit slot, every other character a fixed decoration.
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

public class UnderscoreDigitSlotsParser {
    public Slot[] parseSlots(CharSequence template) {
        Slot[] slots = new Slot[template.length()];
        for (int i = 0; i < slots.length; i++) {
            char c = template.charAt(i);
            slots[i] = new Slot(c == '_' ? null : c);
        }
        return slots;
    }
}
