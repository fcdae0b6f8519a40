/*
 * Hands out one shared exception with an empty stack trace, except during surefire test runs,
 * where each call gets a new one.
 */
package barcode;

public final class ReusableWriterException extends BaseWriterException {

  public static final ReusableWriterException INSTANCE = new ReusableWriterException();
  static {
    INSTANCE.setStackTrace(EMPTY_STACK_TRACE);
  }

  public static ReusableWriterException getInstance() {
    return inTestRun ? new ReusableWriterException() : INSTANCE;
  }

}
