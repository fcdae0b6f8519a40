package app.map.descriptor;

/**
 * The placeholder row of a suggestion list whose search found nothing; AddressView shows it as one
 * centred message with no icon.
 */
public class NothingFoundAddress extends DisplayingAddress {
}
