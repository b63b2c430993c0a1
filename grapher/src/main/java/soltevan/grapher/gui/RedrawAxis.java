/*
 * Lists three axis redraw choices: All, Refresh and None.
 */
package soltevan.grapher.gui;

public enum RedrawAxis {
    All, Refresh, None
}
