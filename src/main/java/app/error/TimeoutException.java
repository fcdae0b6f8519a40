/*
 * IOException subclass without members, so it is caught as IOException.
 */
package app.error;

import java.io.IOException;

public class TimeoutException extends IOException {
}
