// Stand-in for the Decoro input-mask library (not served by the registries):
// the default Russian phone number mask.
package ru.tinkoff.decoro.slots;

import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;

public final class PredefinedSlots {
    public static final Slot[] RUS_PHONE_NUMBER = new PhoneNumberUnderscoreSlotsParser().parseSlots("+7 (___) ___-__-__");

    private PredefinedSlots() {
    }
}
