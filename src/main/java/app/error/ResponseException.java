/*
 * Bare IOException subtype; IOException handlers also receive it.
 */
package app.error;

import java.io.IOException;

public class ResponseException extends IOException {
}
