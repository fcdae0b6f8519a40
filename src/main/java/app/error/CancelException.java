/*
 * IOException subtype without members; IOException handlers catch it too.
 */
package app.error;

import java.io.IOException;

public class CancelException extends IOException {
}
