/*
 * Tests file handling on the shared main window. A saved sheet reopens with its lines, graph
 * options, axis range, table rows and recent-file entry. A CSV opened by mistake is told apart
 * from an invalid file, and recent files that no longer exist are dropped with a warning. Further
 * tests cover the bundled examples, copying the graph to the clipboard and resetting settings.
 * Files go to the system temp directory, and cleanSheet clears the sheet and hands focus back to
 * the main stage before and after each test.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.grapher.FxApp.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.util.License;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Config;

class FilesTest {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"));

    private static Config config() {
        return Config.getInstance();
    }

    // After too: dialogs take the focus that typing needs.
    @BeforeEach
    @AfterEach
    void cleanSheet() throws Exception {
        start();
        fx(() -> mainPanel().newFile(true));
        waitForDraw();
        // start() returns the existing stage here, so this gives focus back to the main window.
        fx(start()::requestFocus);
        waitForDraw();
    }

    private static List<EquationPanel> panels() {
        // The live list, unlike EquationListTest's copy, so it reflects every later change.
        return GraphManager.getInstance().getEqPanels();
    }

    private static void type(String text) throws Exception {
        fx(() -> {
            EquationPanel p = panels().get(panels().size() - 1);
            // Sets the text and reports Enter straight to MainPanel, with no text field or focus
            // involved.
            p.setEqText(1, text);
            mainPanel().eqContainerChanged(p, DialogEvent.ENTER_PRESSED);
        });
        waitForDraw();
    }

    private static File saved(String name) throws Exception {
        File file = new File(DIR, name);
        mainPanel().saveFile(file);
        return file;
    }

    @Test
    void saveThenOpenRestoresLinesOptionsAxes() throws Exception {
        // Tab 0 is the 2D sheet, as Graph2DTest relies on too.
        fx(() -> mainPanel().graphTabPane.getSelectionModel().select(0));
        waitForDraw();
        type("a = 2");
        type("y = a x^2");
        // Thickness and the axis start are changed in the model directly, so the round trip must
        // carry values the GUI never touched.
        GraphManager.getInstance().get(panels().get(1)).drawAttributes.thickness = 5;
        Axis2D.instance.getAxisAttributes().from[0] = BigDecimal.valueOf(-3);
        DrawAttributes table = GraphManager.getInstance().get(panels().get(2)).drawAttributes; // the blank last line
        table.switchTableAttributes(true, false);
        // One all-zero row on the blank line is enough to show that table rows survive: the
        // reopened line must hold exactly one row.
        table.coords.add(Graph.newRowZeros());
        File file = saved("round-trip.gc3");
        // Clearing between save and open makes every checked value come from the file.
        cleanSheet();

        mainPanel().openFile(file, true);
        waitForDraw();
        assertEquals(List.of("a = 2", "y = a x^2", ""), panels().stream().map(p -> p.getEqText(1)).toList());
        assertEquals(1, GraphManager.getInstance().get(panels().get(2)).drawAttributes.coords.size());
        assertEquals(5, GraphManager.getInstance().get(panels().get(1)).drawAttributes.thickness);
        assertEquals(BigDecimal.valueOf(-3), Axis2D.instance.getAxisAttributes().from[0]);
        // Opening records the file first in the recent list.
        assertEquals(file.getPath(), config().getFile(0));
        assertTrue(start().getTitle().endsWith("round-trip.gc3"));
    }

    @Test
    void csvByMistakeToldApartFromInvalidFile() throws Exception {
        File csv = new File(DIR, "points.csv"), text = new File(DIR, "notes.txt");
        Files.writeString(csv.toPath(), "1,2\n3,4\n");
        mainPanel().openFile(csv, true);
        waitForDraw();
        // The .csv raises a dialog that points to File > Import Coordinates instead of throwing;
        // press clicks OK and returns the dialog text.
        assertTrue(fx(() -> press("OK")).contains("File > Import Coordinates"));

        Files.writeString(text.toPath(), "not a sheet");
        // Text that is not a sheet throws, with a message starting with Invalid format.
        Exception e = assertThrows(RuntimeException.class, () -> mainPanel().openFile(text, true));
        assertTrue(e.getMessage().startsWith("Invalid format"));
    }

    @Test
    void goneRecentFileIsRemovedWithWarning() throws Exception {
        File kept = saved("kept.gc3"), gone = saved("gone.gc3");
        config().addFile(kept.getPath());
        // addFile puts each path first, as the last test also shows, so gone heads the list until
        // the menu update finds it missing, warns with its path and drops it.
        config().addFile(gone.getPath());
        assertTrue(gone.delete());
        fx(() -> mainPanel().updateRecentFilesMenusFx());
        waitForDraw();
        assertTrue(fx(() -> press("OK")).contains(gone.getPath()));
        assertEquals(kept.getPath(), config().getFile(0));
    }

    @Test
    void everyExampleOpensOnItsTab() throws Exception {
        for (String name : List.of("implicit", "inequality", "condition", "recursive", "series",
                "parametric", "polar", "revolution", "inequality2d")) {
            mainPanel().openFile(MainApplication.class.getResource("examples/" + name + ".gc3"), false);
            waitForDraw();
            assertTrue(panels().stream().anyMatch(p -> GraphManager.getInstance().get(p).drawAttributes.isGraph()), name);
            // Examples whose names end in 2d must open on the 2D sheet, all others on 3D.
            assertEquals(!name.endsWith("2d"), mainPanel().is3D(), name);
            // null means no dialog is open, so an example opens without any warning.
            assertNull(fx(() -> press("OK")), name);
        }
    }

    @Test
    void copyGraphPutsImageOfChosenWidth() throws Exception {
        type("z = x y");
        fx(() -> {
            // Queued on the FX thread before the capture, so it runs while the capture waits on
            // its dialog and clicks the 1500 button.
            Platform.runLater(() -> press("1500"));
            mainPanel().captureScreenshot(License.Feature.COPY_GRAPH);
        });
        // The clipboard image must be 1500 pixels wide, within one pixel.
        assertEquals(1500, fx(() -> Clipboard.getSystemClipboard().getImage().getWidth()), 1);
    }

    @Test
    void resetAllSettingsKeepsRecentFiles() throws Exception {
        File first = saved("first.gc3"), second = saved("second.gc3");
        config().addFile(second.getPath());
        config().addFile(first.getPath());
        config().setDecimalPlaces(3);
        config().setAngleUnit(1);
        fx(() -> mainPanel().resetAllSettings());
        waitForDraw();
        // Reset restores 10 decimal places and angle unit 2 but keeps the recent list, first still
        // at index 0.
        assertEquals(10, config().getDecimalPlaces());
        assertEquals(2, config().getAngleUnit());
        assertEquals(first.getPath(), config().getFile(0));
    }
}
