/*
 * Kinds of equation line events passed to eqContainerChanged.
 */
package soltevan.calculator.gui.event;

public enum DialogEvent {
    CHECK_MARK, KEY_PRESSED, ENTER_PRESSED, GAINED_FOCUS
}
