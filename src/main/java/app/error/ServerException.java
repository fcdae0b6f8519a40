/*
 * Memberless IOException subclass, caught as a plain IOException.
 */
package app.error;

import java.io.IOException;

public class ServerException extends IOException {
}
