// Stand-in for the Decoro input-mask library (not served by the registries):
// a phone template: '_' is a digit slot, the rest (country code included) fixed.
package ru.tinkoff.decoro.parser;

public class PhoneNumberUnderscoreSlotsParser extends UnderscoreDigitSlotsParser {
}
