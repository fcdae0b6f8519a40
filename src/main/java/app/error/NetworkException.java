/*
 * IOException subclass adding no members; it is caught as IOException.
 */
package app.error;

import java.io.IOException;

public class NetworkException extends IOException {
}
