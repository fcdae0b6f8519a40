/*
 * Empty IOException subtype, handled by any IOException catch block.
 */
package app.error;

import java.io.IOException;

public class ParseException2 extends IOException {
}
