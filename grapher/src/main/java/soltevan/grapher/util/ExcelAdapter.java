/*
 * Links a TableView of Object[] rows to the system clipboard as tab-separated text. install turns
 * on multiple selection and sends shortcut+C and shortcut+V to copyFx and pasteFx. Both act on
 * MainPanel's table, not on the table passed to install. pasteFx pushes each field through the
 * target column's onEditCommit handler while isPasting is true. It then refreshes the table and
 * draws once.
 */
package soltevan.grapher.util;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import soltevan.grapher.gui.MainPanel;

/** Copy (Ctrl+C) and paste (Ctrl+V) of table cells as tab-separated text, as spreadsheets exchange them. */
public class ExcelAdapter {
    /**
     * True only while pasteFx's commit loop runs; a finally block resets it, so a throwing edit
     * handler cannot leave it set.
     */
    public static boolean isPasting = false;

    public static void install(TableView<Object[]> table) {
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.C) copyFx();
            else if (e.isShortcutDown() && e.getCode() == KeyCode.V) pasteFx();
            else return;
            // Consumed only for the two shortcuts; any other key reaches the earlier return and
            // passes on to the table untouched.
            e.consume();
        });
    }

    public static void copyFx() {
        TableView<Object[]> table = MainPanel.getInstance().getTable();
        List<TablePosition> cells = new ArrayList<>(table.getSelectionModel().getSelectedCells());
        // Sorted row-major so the text follows the grid: selected cells (1,0), (0,2), (0,1) become
        // (0,1), (0,2), (1,0).
        cells.sort((a, b) -> a.getRow() != b.getRow() ? a.getRow() - b.getRow() : a.getColumn() - b.getColumn());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            TablePosition cell = cells.get(i);
            // Between consecutive selected cells, a change of row starts a new line; cells on the
            // same row are separated by a tab.
            if (i > 0) s.append(cell.getRow() != cells.get(i - 1).getRow() ? '\n' : '\t');
            // Without cell selection the whole row, whichever column was clicked
            boolean row = !table.getSelectionModel().isCellSelectionEnabled() || cell.getColumn() < 0;
            // In row mode first..last spans every column, so a three-column row copies as three
            // tab-joined values; otherwise both bounds are the cell's own column.
            int first = row ? 0 : cell.getColumn(), last = row ? table.getColumns().size() - 1 : first;
            for (int c = first; c <= last; c++) s.append(c > first ? "\t" : "").append(table.getColumns().get(c).getCellData(cell.getRow()));
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(s.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Commits the clipboard's cells from the focused cell on through the columns' own edit handlers, then draws once. */
    @SuppressWarnings("unchecked")
    public static void pasteFx() {
        TableView<Object[]> table = MainPanel.getInstance().getTable();
        String text = Clipboard.getSystemClipboard().getString();
        TablePosition<Object[], ?> start = table.getFocusModel().getFocusedCell();
        // Without clipboard text or a focused row nothing is pasted; a negative focused column is
        // clamped to the first column just below.
        if (text == null || start == null || start.getRow() < 0) return;
        int col0 = Math.max(start.getColumn(), 0);
        isPasting = true;
        try {
            // Carriage returns are dropped so CRLF text splits like LF text, and split discards
            // trailing empty strings, so a final newline adds no row.
            String[] lines = text.replace("\r", "").split("\n");
            // Lines past the last row and fields past the last column are dropped; the table never
            // grows. Pasting 3 lines at focused row 8 of a 10-row table commits the first two
            // only.
            for (int i = 0; i < lines.length && start.getRow() + i < table.getItems().size(); i++) {
                String[] fields = lines[i].split("\t");
                for (int j = 0; j < fields.length && col0 + j < table.getColumns().size(); j++) {
                    // The unchecked cast treats every column as taking String edits; each field
                    // becomes the new value of a synthetic edit-commit event at row start+i.
                    TableColumn<Object[], String> col = (TableColumn<Object[], String>) table.getColumns().get(col0 + j);
                    col.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table,
                            new TablePosition<>(table, start.getRow() + i, col), TableColumn.editCommitEvent(), fields[j]));
                }
            }
        } finally {
            isPasting = false;
        }
        // Refresh and draw happen once after the whole paste, not once per cell.
        table.refresh();
        MainPanel.getInstance().draw(MainPanel.EVENT_ENTER);
    }
}
