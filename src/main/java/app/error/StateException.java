/*
 * Empty IOException subtype with no extra data.
 */
package app.error;

import java.io.IOException;

public class StateException extends IOException {
}
