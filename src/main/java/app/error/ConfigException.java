/*
 * Memberless IOException subclass, caught wherever IOException is caught.
 */
package app.error;

import java.io.IOException;

public class ConfigException extends IOException {
}
