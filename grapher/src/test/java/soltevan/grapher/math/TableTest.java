/*
 * Checks the data table of an equation line: CSV import and its dialogs, editing and copying
 * cells, adding, removing and pasting rows, turning polar rows into x, y, z, colouring points from
 * an extra column, and a table that follows its file. Each test starts from a new file with the
 * first line current and set to 3D. att holds that line's draw attributes and rows() reads them
 * back as text. The table is driven through TablePanel, ExcelAdapter and the columns' commit
 * handlers, while FxApp.press answers any dialog that appears.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.grapher.FxApp;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.ExcelAdapter;

class TableTest {
    /**
     * Reassigned whenever a test makes another line current, since load and rows work on att.
     */
    private DrawAttributes att;

    @BeforeEach
    void cleanSheet() throws Exception {
        FxApp.start();
        FxApp.fx(() -> FxApp.mainPanel().newFile(true));
        FxApp.waitForDraw();
        GraphManager.getInstance().setCurrentEqPanel(GraphManager.getInstance().getEqPanels().get(0));
        att = graph().drawAttributes;
        // 3D is the default for these tests; 2D tests override it before typing.
        att.setType(DrawAttributes.GraphType.Graph3D);
    }

    private static Graph graph() {
        return GraphManager.getInstance().getCurrentGraph();
    }

    private static TableView<Object[]> table() {
        return FxApp.mainPanel().getTable();
    }

    /** The dialog's or the error's text. */
    private String load(final String text, final String button) throws Exception {
        final File file = File.createTempFile("table", ".csv");
        Files.writeString(file.toPath(), text);
        final String[] dialog = {null};
        final Exception e = FxApp.fx(() -> {
            // Switches the line to table mode before the file is read.
            att.switchTableAttributes(true, false);
            // Queued before the file is opened, so the press can run while the import's dialog
            // waits, and the dialog's text is kept.
            Platform.runLater(() -> dialog[0] = FxApp.press(button));
            try {
                TablePanel.getInstance().openFileFx(file, graph(), false);
            } catch (RuntimeException ex) {
                // An import error is returned from the block rather than thrown, so the test can
                // read its message.
                return ex;
            }
            TablePanel.getInstance().refresh();
            // Redraws so the graph reflects the loaded rows before the test inspects them.
            FxApp.mainPanel().draw(MainPanel.EVENT_KEY_PRESS);
            return null;
        });
        FxApp.fx(() -> table().getScene().getWindow().requestFocus()); // after a dialog
        FxApp.waitForDraw();
        // The error's message wins over any dialog text.
        return e != null ? e.getMessage() : dialog[0];
    }

    private List<String> rows(final int to) {
        // Each coords row is cut to columns 5 up to to - 1 (to = 7 gives x and y, 8 adds z); tiny
        // exponent values such as 1.2E-16 become 0 and ".0" is dropped, so [1.0, 2.0] reads [1,
        // 2].
        return att.coords.stream().map(r -> Arrays.toString(Arrays.copyOfRange(r, 5, to)).replaceAll("\\d\\.\\d+E-\\d+", "0").replace(".0", "")).toList();
    }

    @Test
    void importReadsEachSeparatorAndReportsBadRows() throws Exception {
        // Comma, semicolon and tab-separated files with quoted fields all read; each load replaces
        // the rows.
        load("x,y\n1,2\n3,4\n", "OK");
        assertEquals(List.of("[1, 2]", "[3, 4]"), rows(7));
        load("x;y\n5;6\n", "OK");
        assertEquals(List.of("[5, 6]"), rows(7));
        load("\"x\"\t\"y\"\n\"7\"\t\"8\"\n", "OK");
        assertEquals(List.of("[7, 8]"), rows(7));
        // The header counts as row 1, so the bad value is at row 3, column 2; the two valid rows
        // are kept.
        assertTrue(load("x,y\n1,2\n3,oops\n5,6\n", "OK").contains("[row=3, col=2] with this value: oops"));
        assertEquals(2, rows(7).size());
        assertTrue(load("a,b\n", "OK").contains("Could not find any valid numbers"));
        // Answering Grid reads the first row as y values, the first column as x values and the
        // cells as z: 1,5,6,7 gives (1,10,5), (1,20,6) and (1,30,7).
        assertTrue(load("0,10,20,30\n1,5,6,7\n2,7,8,9\n", "Grid").contains("row or each grid"));
        assertEquals(List.of("[1, 10, 5]", "[1, 20, 6]", "[1, 30, 7]", "[2, 10, 7]", "[2, 20, 8]", "[2, 30, 9]"), rows(8));
    }

    @SuppressWarnings("unchecked")
    private static void edit(final int row, final int column, final String value) {
        // Calls the column's commit handler with a built CellEditEvent, as the table would when an
        // edit is committed.
        final TableColumn<Object[], String> col = (TableColumn<Object[], String>) table().getColumns().get(column);
        col.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table(), new TablePosition<>(table(), row, col),
                TableColumn.editCommitEvent(), value));
    }

    @Test
    void editingAGraphsCellMakesItATableAndDrawsThePoint() throws Exception {
        att.setType(DrawAttributes.GraphType.Graph2D);
        FxApp.fx(() -> {
            graph().getEqPanel().setEqText(1, "y = x");
            FxApp.mainPanel().eqContainerChanged(graph().getEqPanel(), DialogEvent.ENTER_PRESSED);
        });
        FxApp.waitForDraw();
        // Drawing an equation fills the table with its computed points.
        assertTrue(table().getItems().size() > 10);
        final String copied = FxApp.fx(() -> { // rows picked by a click in column 1
            table().getSelectionModel().clearAndSelect(0, table().getColumns().get(1));
            table().getSelectionModel().select(1, table().getColumns().get(1));
            ExcelAdapter.copyFx();
            return Clipboard.getSystemClipboard().getString();
        });
        // Each copied line holds both columns of a row; with y = x they are equal, which the back
        // references check.
        assertTrue(copied.matches("(\\S+)\t\\1\n(\\S+)\t\\2"), copied);
        FxApp.fx(() -> edit(1, 1, "50"));
        FxApp.waitForDraw();
        // An edited cell switches the line from equation to table, and the edit is drawn:
        // lastXY[3] holds 50.
        assertTrue(att.isTable());
        assertEquals(50.0, graph().lastXY[3]);
    }

    @Test
    void aCurvesRowsAreSortedByXAndAPolarLabelIsEdited() throws Exception {
        att.setType(DrawAttributes.GraphType.Graph2D);
        FxApp.enter("x^2 + y^2 = 4");
        final List<Object[]> items = table().getItems();
        for (int i = 1; i < items.size(); i++) {
            // Column 5 must not decrease from one row to the next.
            assertTrue(((Number) items.get(i - 1)[5]).doubleValue() <= ((Number) items.get(i)[5]).doubleValue(), "row " + i);
        }
        att = graph().drawAttributes; // the next line
        att.setType(DrawAttributes.GraphType.Graph2D);
        // Polar coordinates with a label column make column 4 text rather than a number.
        att.coordinates = DrawAttributes.Coordinates.Polar;
        att.extraColumn = DrawAttributes.ExtraColumn.Label;
        load("1,0,1,0,A\n", "OK");
        FxApp.fx(() -> {
            Platform.runLater(() -> FxApp.press("OK")); // a warning, were the label read as a number
            edit(0, 4, "B");
        });
        // The edited label B replaces the label A that was read.
        assertEquals("B", att.labels.get(0));
    }

    @Test
    void rowsAddCopyPasteSelectAndRemove() throws Exception {
        load("x,y,z\n1,2,3\n4,5,6\n", "OK");
        final String copied = FxApp.fx(() -> {
            // Selecting rows 0 to 1 of columns 1 to 2 copies those cells as tab-separated lines.
            table().getSelectionModel().selectRange(0, table().getColumns().get(1), 1, table().getColumns().get(2));
            ExcelAdapter.copyFx();
            table().getSelectionModel().clearAndSelect(0);
            // A zero row is inserted after the selected row 0, before [4, 5, 6].
            TablePanel.getInstance().addRowFx();
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals("2\t3\n5\t6", copied);
        assertEquals(List.of("[1, 2, 3]", "[0, 0, 0]", "[4, 5, 6]"), rows(8));
        FxApp.fx(() -> {
            // Removes the new row again, leaving [1, 2, 3] and [4, 5, 6].
            TablePanel.getInstance().removeRowFx();
            final ClipboardContent content = new ClipboardContent();
            content.putString("7\t8\n9\t10");
            Clipboard.getSystemClipboard().setContent(content);
            table().getFocusModel().focus(1, table().getColumns().get(0));
            // Pasting two lines at row 1, column 0 overwrites two cells of row 1 and appends a row
            // for the second line, whose third cell stays null.
            ExcelAdapter.pasteFx();
        });
        FxApp.waitForDraw();
        assertEquals(List.of("[1, 2, 3]", "[7, 8, 6]", "[9, 10, null]"), rows(8).subList(0, 3));
        FxApp.fx(() -> table().getSelectionModel().clearAndSelect(0));
        FxApp.waitForDraw();
        // Selecting a row lists its values in the result area.
        assertEquals("x = 1\ny = 2\nz = 3", FxApp.mainPanel().getResultTextArea().getText());
    }

    @Test
    void polarRowsGetTheirXYZAndExtraColumnsColourThePoints() throws Exception {
        att.coordinates = DrawAttributes.Coordinates.Spherical;
        att.style = DrawAttributes.Style.Points;
        att.extraColumn = DrawAttributes.ExtraColumn.ColorIndex;
        att.colorType = DrawAttributes.ColorType.Double;
        // The file's x, y, z columns (9, 9, 9) are overwritten from r, theta, phi: (2, 0, π/2)
        // gives (2, 0, 0) and (2, π/2, 0) gives (0, 0, 2).
        load("r,theta,phi,x,y,z,w\n2,0," + Math.PI / 2 + ",9,9,9,1\n2," + Math.PI / 2 + ",0,9,9,9,2\n", "OK");
        assertEquals(List.of("[2, 0, 0]", "[0, 0, 2]"), rows(8));
        // As a colour index, w = 1 and 2 give the to and from colours, in that order.
        assertEquals(List.of(att.getColorTo(true), att.getColorFrom(true)), Arrays.asList(graph().pointColors));
        att.extraColumn = DrawAttributes.ExtraColumn.FourD;
        FxApp.fx(() -> FxApp.mainPanel().draw(MainPanel.EVENT_KEY_PRESS));
        FxApp.waitForDraw();
        // As a fourth dimension, the same w values give the colours the other way round.
        assertEquals(List.of(att.getColorFrom(true), att.getColorTo(true)), Arrays.asList(graph().pointColors));
    }

    @Test
    void readingAnotherLinesFileKeepsTheCurrentLinesColumns() throws Exception {
        final Graph other = FxApp.enter("z = x + y");
        // The other line becomes a parametric table before the current line changes.
        other.drawAttributes.parametric = true;
        other.drawAttributes.switchTableAttributes(true, false);
        FxApp.fx(() -> GraphManager.getInstance().setCurrentEqPanel(GraphManager.getInstance().getEqPanels().get(1)));
        att = graph().drawAttributes;
        att.setType(DrawAttributes.GraphType.Graph3D);
        load("x,y,z\n1,2,3\n", "OK");
        final File file = File.createTempFile("other", ".csv");
        Files.writeString(file.toPath(), "1,2\n");
        FxApp.fx(() -> {
            // Opening a file for the other line with the last argument true must leave the current
            // line's table in place.
            TablePanel.getInstance().openFileFx(file, other, true);
            edit(0, 0, "9");
            return null;
        });
        // The edit lands in the current line's three columns.
        assertEquals("[9, 2, 3]", rows(8).get(0));
    }

    @Test
    void aLiveTableFollowsItsFile() throws Exception {
        load("x,y\n1,1\n", "OK");
        final File file = File.createTempFile("live", ".csv");
        att.liveTableFile = file;
        // Setting the file and redrawing starts watching it.
        FxApp.fx(() -> FxApp.mainPanel().draw(MainPanel.EVENT_KEY_PRESS));
        FxApp.waitForDraw();
        Files.writeString(file.toPath(), "x,y\n2,2\n3,3\n");
        // The modification time is pushed 2 s ahead so it differs from the time recorded when
        // watching began.
        assertTrue(file.setLastModified(file.lastModified() + 2000));
        Thread.sleep(2000);
        FxApp.waitForDraw();
        assertEquals(List.of("[2, 2]", "[3, 3]"), rows(7));
        // The line's text shows the file name in brackets.
        assertEquals("[" + file.getName() + "]", graph().getEqPanel().getEqText(1));
        att.liveTableFile = null;
        Thread.sleep(700);
        // Clearing the file stops the watching thread within 700 ms.
        assertTrue(!graph().isLiveTableThreadRunning());
    }
}
