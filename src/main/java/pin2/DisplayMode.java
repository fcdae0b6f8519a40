package pin2;

/**
 * Which part of the pin screen is shown: nothing yet, the intro, code input, the fingerprint
 * offer, or the code reset.
 */
public enum DisplayMode {
    NONE,
    INTRO,
    CODE_INPUT,
    FINGER_INFO,
    CODE_RESET
}
