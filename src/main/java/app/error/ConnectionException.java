/*
 * Bare IOException subtype with no added fields or constructors.
 */
package app.error;

import java.io.IOException;

public class ConnectionException extends IOException {
}
