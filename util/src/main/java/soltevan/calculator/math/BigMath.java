package soltevan.calculator.math;

import java.math.BigDecimal;

public class BigMath {
    public static final BigDecimal TWO = BigDecimal.valueOf(2);
    private static volatile boolean cancel;

    public static void setCancel(final boolean cancel) {
        BigMath.cancel = cancel;
    }

    /** Called by long loops, so that a cancelled computation ends soon. */
    public static void checkCancel() {
        if (cancel) {
            throw new CancelException();
        }
    }
}
