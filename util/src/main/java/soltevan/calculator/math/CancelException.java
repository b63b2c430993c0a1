package soltevan.calculator.math;

/** Thrown by long computations once BigMath's cancel flag is set: a newer redraw replaced them. */
public class CancelException extends RuntimeException {
    public CancelException() {
        super("Cancelled");
    }
}
