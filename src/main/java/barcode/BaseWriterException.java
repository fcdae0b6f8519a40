/*
 * Base for exceptions that skip stack-trace capture; fillInStackTrace returns null instead of
 * recording frames.
 */
package barcode;

public abstract class BaseWriterException extends Exception {

  public static boolean inTestRun = System.getProperty("surefire.test.class.path") != null;
  public static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

  @Override
  public final synchronized Throwable fillInStackTrace() {
    return null;
  }
}
