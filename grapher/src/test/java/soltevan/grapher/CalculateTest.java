/*
 * Drives the real main window through FxApp. It checks that entered lines show their result both
 * on the line and in the result area, and that changing decimal places or fraction display
 * reformats the last result after a recompute.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import soltevan.grapher.util.Config;

class CalculateTest {
    /** Types text into the last line, presses Enter; the line's result and the result area. */
    private static String enter(final String text) throws Exception {
        // Joins the line's result and the area text with a bar, so a comment line with no result
        // gives null and an empty area.
        return FxApp.enter(text).getResult() + "|" + FxApp.fx(() -> FxApp.mainPanel().getResultTextArea().getText());
    }

    @Test
    void linesShowTheirResultsAndSettingsReformatThem() throws Exception {
        FxApp.start();
        FxApp.fx(() -> FxApp.mainPanel().newFile(true));
        FxApp.waitForDraw();
        assertEquals("14|14", enter("2+3*4"));
        enter("a = 3");
        assertEquals("6|6", enter("2a"));
        assertEquals("a = -3, 3|a = -3, 3", enter("a^2 = 9"));
        enter("g(n) = if(n <= 1, 1, n*g(n-1))");
        assertEquals("120|120", enter("g(5)"));
        enter("h(n) = h(n)");
        assertTrue(enter("h(1)").startsWith("Error: Recursion"));
        assertEquals("null|", enter("# note"));
        enter("1/3");
        final Config c = Config.getInstance();
        // These settings live in the shared Config, so the finally block restores them even if an
        // assertion fails. Later tests in the same JVM start from the defaults.
        try {
            c.setLimitDecimalPlaces(true);
            c.setDecimalPlaces(2);
            FxApp.mainPanel().recompute();
            FxApp.waitForDraw();
            assertEquals("0.33", FxApp.fx(() -> FxApp.mainPanel().getResultTextArea().getText()));
            c.setFraction(true);
            FxApp.mainPanel().recompute();
            FxApp.waitForDraw();
            assertEquals("1/3", FxApp.fx(() -> FxApp.mainPanel().getResultTextArea().getText()));
        } finally {
            c.setLimitDecimalPlaces(false);
            c.setFraction(false);
        }
    }
}
