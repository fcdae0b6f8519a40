/*
 * Empty IOException subtype, so any IOException handler also catches it.
 */
package app.error;

import java.io.IOException;

public class AuthException extends IOException {
}
