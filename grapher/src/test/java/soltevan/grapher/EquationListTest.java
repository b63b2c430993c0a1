/*
 * Exercises the equation list of the shared main window: slider creation, new lines for undefined
 * names, slider animation, duplication, select all or none, and keypad typing at the caret. Each
 * test starts and ends with one blank line. It types through the real text field's action and
 * waits for drawing to settle before checking line texts and GraphManager state.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.grapher.math.GraphManager;

class EquationListTest {

    // After too: the shared window is left as it starts, with one blank line.
    @BeforeEach
    @AfterEach
    void cleanSheet() throws Exception {
        FxApp.start();
        // newFile cancels a running pass without starting one; the recompute ends in a whole pass.
        FxApp.fx(() -> {
            FxApp.mainPanel().newFile(true);
            FxApp.mainPanel().recompute();
        });
        FxApp.waitForDraw();
    }

    private static List<EquationPanel> panels() {
        // A copy, so a returned list does not shift while later entries add panels.
        return new ArrayList<>(GraphManager.getInstance().getEqPanels());
    }

    /** Types text into the last line's first field as a user does, then presses Enter. */
    private static EquationPanel enter(final String text) throws Exception {
        // The last panel, which after cleanSheet is the single blank line.
        final EquationPanel eqPanel = panels().get(panels().size() - 1);
        FxApp.fx(() -> {
            final TextField field = (TextField) eqPanel.lookup(".text-field");
            field.requestFocus();
            field.setText(text);
            field.fireEvent(new ActionEvent());
        });
        FxApp.waitForDraw();
        return eqPanel;
    }

    @Test
    void enterMakesSlidersAndAddsUndefinedNames() throws Exception {
        final EquationPanel a = enter("a = 2");
        assertEquals(2, panels().size());
        // Entering into the only line appends a fresh blank second line.
        assertEquals("", panels().get(1).getEqText(1));
        assertTrue(GraphManager.getInstance().get(a).drawAttributes.isSlider());
        assertTrue(FxApp.fx(() -> a.lookup(".slider").isVisible()));

        enter("y = b*x^2");
        final List<String> texts = panels().stream().map(p -> p.getEqText(1)).toList();
        // b is used but undefined in y = b*x^2, so it gets its own line b = 1, placed before the
        // trailing blank line and made a slider.
        assertEquals(List.of("a = 2", "y = b*x^2", "b = 1", ""), texts);
        assertTrue(GraphManager.getInstance().get(panels().get(2)).drawAttributes.isSlider());
    }

    @Test
    void animateSliderWrapsOrReversesAtTheEnds() throws Exception {
        // Built on its own, outside the list; the expected values show its slider walking 0 to 1
        // in two steps.
        final EquationPanel eqPanel = new EquationPanel(true, "k = 0", "", "", "0", "1");
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < 5; i++) values.add(eqPanel.animateSlider(2, true));
        // With true the value bounces at the ends: 0, 0.5, 1, 0.5, 0, 0.5.
        assertEquals(List.of("k = 0.5", "k = 1", "k = 0.5", "k = 0", "k = 0.5"), values);
        values.clear();
        for (int i = 0; i < 3; i++) values.add(eqPanel.animateSlider(2, false));
        // With false it carries on from 0.5 to 1, then wraps to 0 and climbs again.
        assertEquals(List.of("k = 1", "k = 0", "k = 0.5"), values);
    }

    @Test
    void playAnimatesUntilPressedAgain() throws Exception {
        final EquationPanel eqPanel = enter("c = 0");
        final ToggleButton play = (ToggleButton) eqPanel.lookup(".toggle-button");
        FxApp.fx(play::fire);
        // About 1.5 s of playing must move the value away from 0.
        Thread.sleep(1500);
        final String playing = eqPanel.getEqText(1);
        assertNotEquals("c = 0", playing);
        FxApp.fx(play::fire);
        FxApp.waitForDraw();
        final String stopped = eqPanel.getEqText(1);
        // Half a second with no change after stopping shows that the animation really ended, not
        // just the button.
        Thread.sleep(500);
        assertEquals(stopped, eqPanel.getEqText(1));
        assertFalse(GraphManager.getInstance().isSliderAnimationRunning());
    }

    @Test
    void duplicateAndSelectAllOrNone() throws Exception {
        enter("y = x");
        // The copy is inserted right after the original, as the second line.
        FxApp.fx(() -> FxApp.mainPanel().handleEquationDuplicate());
        FxApp.waitForDraw();
        assertEquals("y = x", panels().get(1).getEqText(1));
        FxApp.fx(() -> FxApp.mainPanel().selectEquationsFx(false));
        assertTrue(panels().stream().noneMatch(EquationPanel::isEqCheck));
        FxApp.fx(() -> FxApp.mainPanel().selectEquationsFx(true));
        FxApp.waitForDraw();
        assertTrue(panels().stream().allMatch(EquationPanel::isEqCheck));
        // Reselecting draws again, so once the pass ends both y = x lines have coordinates.
        assertTrue(panels().stream().limit(2).noneMatch(p -> GraphManager.getInstance().get(p).drawAttributes.coords.isEmpty()));
    }

    @Test
    void keysTypeAtTheCaret() throws Exception {
        final EquationPanel eqPanel = enter("y = x");
        // Caret 4 sits just before x in y = x, so the keypad text goes there.
        FxApp.fx(() -> {
            ((TextField) eqPanel.lookup(".text-field")).positionCaret(4);
            Keyboard.type("sin(");
        });
        assertEquals("y = sin(x", eqPanel.getEqText(1));
        // The backspace character removes the character before the caret, the opening parenthesis.
        FxApp.fx(() -> Keyboard.type("\b"));
        assertEquals("y = sinx", eqPanel.getEqText(1));
    }
}
