package exceptions;

/**
 * Thrown when the selected VTM has no program key; the start screen answers it with the exit dialog.
 */
public class NoKeyException extends Exception {
}
