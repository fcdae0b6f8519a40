/*
 * Bare IOException subtype that IOException handlers also catch.
 */
package app.error;

import java.io.IOException;

public class ValidationException extends IOException {
}
