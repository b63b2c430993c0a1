/*
 * Main window controller of the grapher, extending the calculator's MainPanel with 2D and 3D
 * sheets, a coordinate table and the draw and axis panels. GraphManager pairs each EquationPanel
 * with a Graph that holds its DrawAttributes. Edits arrive at eqContainerChanged, which copies the
 * panel state into the attributes and picks an EVENT_ code for draw; draw stores the code,
 * readable through getEvent, and calls GraphRenderer.redraw. Files are Java-serialised as a List
 * of DrawAttributes followed by a List of the 2D and 3D AxisAttributes, written by saveFile and
 * read in the same order by openFile. The static lock keeps updateEqPanel and the tab handlers
 * from re-entering, lockFocus keeps bulk changes from moving the current equation, and the
 * selected tab (0 for 2D, 1 for 3D) decides which sheet is current.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplication;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.MyAreaChart;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.Presets;

/**
 * Controller class for MainPanel.fxml
 */
public class MainPanel extends soltevan.calculator.gui.MainPanel {

    /**
     * Events
     */

    public static final int EVENT_KEY_PRESS = 1;
    /**
     * Codes stored by draw: eqContainerChanged uses the SHEET codes for non-graph and slider lines
     * and the others for graph lines, and DrawSetup sends its own code.
     */
    public static final int EVENT_ENTER = 2;
    public static final int EVENT_RECOMPUTE = 3;
    public static final int EVENT_SHEET = 4;
    public static final int EVENT_SHEET_ENTER = 5;
    public static final int EVENT_DRAW_SETUP = 7;
    public static final int EVENT_SHEET_NO_AXIS = 8;
    /**
     * Static, so it is shared by every caller; it is set through setLock, held by updateEqPanel
     * while it runs, and cleared before insertEquation refreshes a new panel.
     */
    private static boolean lock = false;

    /**
     * While true, eqContainerChanged neither changes the current equation nor moves focus.
     */
    private boolean lockFocus = false;
    private int event;

    @FXML private TableView<Object[]> table;
    @FXML private MyAreaChart<Number, Number> graph2D;
    @FXML private SubScene graph3D;

    @FXML private ToggleButton graphPlayButton;
    @FXML private ToggleButton graphFrontButton;
    @FXML private ToggleButton graphBackButton;
    @FXML private ToggleButton graphLeftButton;
    @FXML private ToggleButton graphRightButton;
    @FXML private ToggleButton graphTopButton;
    @FXML private ToggleButton graphBottomButton;
    @FXML private ToggleGroup examples;
    @FXML private ToggleGroup view;

    @FXML private ScrollPane scrollPane;
    @FXML private SplitPane splitPane;
    @FXML public TabPane graphTabPane;
    @FXML private Button graphRotateButton;
    @FXML private Button tableAdd;
    @FXML private Button tableRemove;
    @FXML private Pane tablePane;

    public static MainPanel getInstance() {
        // The instance field is inherited and set by the constructor below, hence the cast.
        return (MainPanel) instance;
    }

    public MainPanel() {
        instance = this;
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        // Keep track of equation scroll position
        scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> handleEquationScroll());
        // A selected table row is forwarded to TablePanel.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> TablePanel.getInstance().rowSelectedFx(newValue));
        soltevan.grapher.util.ExcelAdapter.install(table);
        // Tab 1 is the 3D sheet, so the window starts in 3D.
        graphTabPane.getSelectionModel().select(1);
    }

    /**
     * Keypad and Library are loaded from the calculator's own FXML resources; only the Settings
     * tab comes from the grapher's Decimal.fxml.
     */
    protected void initTabsFx() throws IOException {
        setup.getTabs().add(new Tab("Keypad", new FXMLLoader(soltevan.calculator.gui.MainPanel.class.getResource("Keypad.fxml")).load()));
        setup.getTabs().add(new Tab("Library", new FXMLLoader(soltevan.calculator.gui.MainPanel.class.getResource("Library.fxml")).load()));
        setup.getTabs().add(new Tab("Settings", new FXMLLoader(MainPanel.class.getResource("Decimal.fxml")).load()));
    }

    /**
     * A new line takes the type of the sheet on show (2D or 3D) and that type's defaults.
     */
    public void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus) {
        DrawAttributes drawAtt = new DrawAttributes();
        drawAtt.equation1 = txt;
        drawAtt.setType(getInstance().is3D() ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
        drawAtt.applyGraphDefaults();

        insertEquation(drawAtt, afterEqPanel, setFocus);
    }

    private void insertEquation(DrawAttributes drawAtt, EquationPanel targetEqPanel, boolean setFocus) {
        // The panel is built from the stored texts, check state and slider limits, so a loaded or
        // duplicated line looks as it was saved.
        EquationPanel eqPanel = new EquationPanel(drawAtt.enabled,
                drawAtt.equation1, drawAtt.equation2, drawAtt.equation3,
                drawAtt.sliderMinValue, drawAtt.sliderMaxValue);

        insertEquation(eqPanel, true, targetEqPanel);

        // Create Graph
        Axis sheet = drawAtt.is2D() ? Axis2D.instance : Axis3D.instance;
        Graph graph = new Graph(sheet, eqPanel, drawAtt);
        // Add function
        GraphManager.getInstance().add(eqPanel, graph);
        // Update panel
        lock = false; // HACK
        updateEqPanel(eqPanel);
        if (setFocus) {
            eqPanel.requestFocusEqTextCurrent();
        }
    }

    public void recompute() {
        draw(EVENT_RECOMPUTE);
    }

    /**
     * Cancels any running calculation, clears the sheet without a blank line and sets
     * isFileLoading, so that eqContainerChanged ignores the events raised while the panels are
     * rebuilt.
     */
    public void openFile(Object file, boolean setCurrentFile) throws IOException {
        System.out.println("Opening file: " + file);
        cancel();
        this.file = null;
        isFileLoading = true;
        newFile(false);
        getInstance().updateTitle();

        InputStream inputStream = null;
        try {
            inputStream = file instanceof File ? new FileInputStream((File) file) : ((URL) file).openStream();
            ObjectInputStream in = Util.createObjectInputStream(inputStream);
            // The cancel dialog is tied to the stream; closing it closes the stream, which the
            // IOException handler below checks.
            Util.showCancelDialog("Loading file", in);

            // The file must hold two Lists in this order, equation attributes first and axis
            // attributes second, as saveFile writes them.
            if (!(in.readObject() instanceof List<?> drawAttList)
                    || !(in.readObject() instanceof List<?> axisAttList))
                throw new RuntimeException("Invalid data type");
            Util.closeCancelDialog();

            // Insert equations and their coordinates
            ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
            Boolean is3D = null;
            for (Object obj : drawAttList) {
                if (obj instanceof DrawAttributes drawAtt) {
                    // Each line is appended after the last panel so far, which keeps the file's
                    // order.
                    insertEquation(drawAtt, eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size()-1), false);

                    // Keep track of whether 2D or 3D sheet is used
                    if (is3D == null) {
                        // The first 2D or 3D line decides the sheet; None and slider lines leave
                        // the choice open.
                        if (drawAtt.is3D()) is3D = true;
                        else if (drawAtt.is2D()) is3D = false;
                    }
                } else throw new RuntimeException("Invalid DrawAttribute type");
            }

            if (is3D == null) is3D = true; // For empty file, default to 3D

            // Retrieve axis attributes
            if (!(axisAttList.get(0) instanceof AxisAttributes axisAtt2d))
                throw new RuntimeException("Invalid 2d AxisAttribute type");
            Axis2D.instance.setAxisAttributes(axisAtt2d);

            if (!(axisAttList.get(1) instanceof AxisAttributes axisAtt3d))
                throw new RuntimeException("Invalid 3d AxisAttribute type");
            Axis3D.instance.setAxisAttributes(axisAtt3d);

            // Copied into a final local because the lambda cannot capture is3D, which is
            // reassigned.
            Boolean finalIs3D = is3D;
            Platform.runLater(() -> graphTabPane.getSelectionModel().select(finalIs3D ? 1 : 0));
            AxisSetup.getInstance().update();

            // At this point a successful file parsing has been performed
            // Update file variables
            if (setCurrentFile && file instanceof File) {
                this.file = (File) file;
                Config.getInstance().addFile(this.file.getAbsolutePath());
                Platform.runLater(() -> getInstance().updateRecentFilesMenusFx());
                getInstance().updateTitle();
                clearExamples();
            }
            // A file with no lines still gets one empty equation to type into.
            if (GraphManager.getInstance().getEqPanels().isEmpty()) {
                insertEquation("", GraphManager.getInstance().getCurrentEqPanel(), false);
            }
            focusFirstEnabledEqPanel();
            Platform.runLater(this::updateTable);

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            if (file.toString().endsWith(".csv")) {
                this.file = null;
                Util.reportWarning("""
                    You're trying to open a csv file instead of importing it.
                    Please try importing via File > Import Coordinates... menu.""");
                newFile(true);
            } else throw new RuntimeException("Invalid format." + "\n" +
                    "This program can only open gc3 and csv files.");
        } catch (IOException e) {
            // An IOException is rethrown unless the cancel dialog closed the stream, in which case
            // loading simply stops.
            if (!Util.isCancelDialogStreamClosed()) {
                throw e;
            } else {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // Close cancel dialog if not already closed
            Util.closeCancelDialog();
            // isFileLoading is reset here, so even a failed load lets equation events through
            // again.
            isFileLoading = false;
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Writes each line's attributes with the texts currently shown in its panel, followed by the
     * 2D and 3D axis attributes.
     */
    public void saveFile(File file) throws IOException {
        if (Util.DEBUG) System.out.println("Saving file: " + file);
        try (OutputStream fileOutput = new FileOutputStream(file)) {
            // Save Equation and their coordinates
            ObjectOutputStream out = new ObjectOutputStream(fileOutput);
            ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
            ArrayList<DrawAttributes> array = new ArrayList<>(eqPanels.size());
            for (EquationPanel eqPanel : eqPanels) {
                // Fetch equation texts from EquationPanel UI
                Graph graph = GraphManager.getInstance().get(eqPanel);
                // The current texts and the nulling of coords and labels are applied to the object
                // returned by clone().
                DrawAttributes drawAtt = graph.drawAttributes.clone();
                String eq1 = eqPanel.getEqText(1);
                drawAtt.equation1 = eq1;
                String eq2 = eqPanel.getEqText(2);
                drawAtt.equation2 = eq2;
                String eq3 = eqPanel.getEqText(3);
                drawAtt.equation3 = eq3;

                // Table coordinates only save if its a Table
                if (!drawAtt.isTable()) drawAtt.coords = null;
                if (!drawAtt.isTableLabel()) drawAtt.labels = null;

                // Only save equation panel if there are values (or a table) or is not current (last) equation panel
                if (eqPanel == eqPanels.get(eqPanels.size() - 1) && (eq1 == null || eq1.trim().isEmpty())
                        && (eq2 == null || eq2.trim().isEmpty()) && (eq3 == null || eq3.trim().isEmpty())
                        && !drawAtt.isTable()) continue;
                array.add(drawAtt);
            }
            out.writeObject(array);

            // Save axis custom values
            ArrayList<AxisAttributes> axisArray = new ArrayList<>();
            axisArray.add(Axis2D.instance.getAxisAttributes());
            axisArray.add(Axis3D.instance.getAxisAttributes());
            out.writeObject(axisArray);
        }
    }

    /**
     * Sets what the panel shows from its graph's attributes: None and slider lines hide the colour
     * swatch, while graph lines show one colour for Single, two for Double and one per gradient
     * for Multi.
     */
    public void updateEqPanel(EquationPanel eqPanel) {
        // The lock makes a nested call return at once, and finally frees it even if an exception
        // is thrown.
        if (lock || eqPanel == null) return;
        lock = true;
        try {
            Graph graph = GraphManager.getInstance().get(eqPanel);
            DrawAttributes drawAtt = graph.drawAttributes;

            // Color rect
            if (drawAtt.isNone() || drawAtt.isSlider()) {
                eqPanel.setColorVisible(false);

                // Min/Max values for slider
                if (drawAtt.isSlider()) {
                    eqPanel.setResultVisible(false);
                    eqPanel.setMinText(drawAtt.sliderMinValue);
                    eqPanel.setMaxText(drawAtt.sliderMaxValue);
                }
                else {
                    MathExpression equation = graph.getEquation(1);
                    if (equation != null) {
                        // Check if eq1 is Function or Comment
                        eqPanel.setResultVisible(!equation.isFunction() && !MathExpression.isComment(eqPanel.getEqText(1)));
                    }
                }
            }
            else {
                eqPanel.setGraphVariables(drawAtt.getGraphVariables());
                eqPanel.setResultVisible(false);
                eqPanel.setColorVisible(true);

                // Get Colors
                List<Color> colors = new ArrayList<>();
                if (drawAtt.isColorSingle()) {
                    colors.add(drawAtt.getColorFrom());
                } else if (drawAtt.isColorDouble()) {
                    colors.add(drawAtt.getColorFrom());
                    colors.add(drawAtt.getColorTo());
                } else if (drawAtt.colorType == DrawAttributes.ColorType.Multi) {
                    for (ColorGradient gradient : drawAtt.colorGradients) {
                        colors.add(gradient.color.toColor(1.0f));
                    }
                }
                // The second argument is true for direction Z, or for Y on a 2D graph.
                eqPanel.setColors(colors, drawAtt.colorDirection == DrawAttributes.ColorDirection.Z
                        || (drawAtt.is2D() && drawAtt.colorDirection == DrawAttributes.ColorDirection.Y));

            }

            eqPanel.setSliderMode(drawAtt.type == DrawAttributes.GraphType.Variable);
            eqPanel.setParametric(drawAtt.isGraph() && drawAtt.isParametric(), drawAtt.is3D());
            eqPanel.setVariablesKeys(graph.drawAttributes.getParamVariables());
        } finally {
            lock = false;
        }
    }

    public void draw(int event) {
        this.event = event;
        GraphRenderer.redraw();
    }

    public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
        // Ignored while a file loads, while the lock is held or while a slider animates; otherwise
        // the checkbox and slider limits are copied into the attributes first.
        if (isFileLoading || lock || GraphRenderer.isSliderRunning()) return;

        Graph graph = GraphManager.getInstance().get(eqPanel);
        DrawAttributes drawAtt = graph.drawAttributes;
        drawAtt.enabled = eqPanel.isEqCheck();
        drawAtt.sliderMinValue = eqPanel.getMinText();
        drawAtt.sliderMaxValue = eqPanel.getMaxText();

        insertBlankEquation();
        if (!lockFocus) {
            // Ticking or unticking a line clears the current equation and empties the table before
            // the focus logic below.
            if (event == DialogEvent.CHECK_MARK) {
                GraphManager.getInstance().setCurrentEqPanel(null);
                EquationPanel.clearHighlightedTextFields();
                getInstance().updateTable();
                Platform.runLater(DrawSetup.getInstance()::updateFx);
            } else if (GraphManager.getInstance().getCurrentEqPanel() != eqPanel) {
                if (event == DialogEvent.GAINED_FOCUS) {
                    GraphManager.getInstance().setCurrentEqPanel(eqPanel);
                }
                updateCurrentEquationGUI();
            }
        }
        updateMainResult();
        // Check, key and Enter events stop a running calculation before a new draw, except on
        // slider lines.
        if (!drawAtt.isSlider() && (event == DialogEvent.CHECK_MARK
                || event == DialogEvent.KEY_PRESSED
                || event == DialogEvent.ENTER_PRESSED))
            cancel();

        if (event == DialogEvent.CHECK_MARK) {
            if (!lockFocus && eqPanel.isEqCheck()) {
                GraphManager.getInstance().setCurrentEqPanel(eqPanel);
                eqPanel.requestFocusEqText(1);
            }

            // 2D, slider and non-graph equations trigger a full recompute
            if ((drawAtt.isNone() || drawAtt.isSlider() || drawAtt.is2D())) {
                draw(EVENT_RECOMPUTE);
            } else {
                if (eqPanel.isEqCheck()) draw(EVENT_KEY_PRESS);
                else GraphManager.getInstance().get(eqPanel).clear();
            }
            updateCurrentEquationGUI();
        } else if (!drawAtt.isTable()) {
            if (event == DialogEvent.ENTER_PRESSED) {
                if (drawAtt.isNone() || drawAtt.isSlider()) draw(EVENT_SHEET_ENTER);
                else draw(EVENT_ENTER);
            } else if (event == DialogEvent.KEY_PRESSED) {
                if (drawAtt.isNone() || drawAtt.isSlider()) draw(EVENT_SHEET_NO_AXIS);
                else draw(EVENT_KEY_PRESS);
            }
        }
    }

    /**
     * Refreshes DrawSetup and switches to the tab of the current graph's sheet on the FX thread,
     * while the table refresh is called from the calling thread.
     */
    protected void updateCurrentEquationGUI() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (graph == null) return;

        Platform.runLater(() -> {
            DrawSetup.getInstance().updateFx();
            if (graph.drawAttributes.is2D()) graphTabPane.getSelectionModel().select(0);
            else if (graph.drawAttributes.is3D()) graphTabPane.getSelectionModel().select(1);
        });
        getInstance().updateTable();
    }

    @Override
    public void newFile(boolean addOneEquation) {
        cancel();

        // Close Live Table and take the old graphs off the sheets
        for (Function f : GraphManager.getInstance().getAll()) {
            ((Graph) f).drawAttributes.liveTableFile = null;
            ((Graph) f).clear();
        }

        if (addOneEquation) Platform.runLater(() -> graphTabPane.getSelectionModel().select(1));
        super.newFile(addOneEquation);
        // The 2D chart data is cleared on the FX thread, and both axes get fresh attributes: false
        // for the 2D sheet, true for the 3D one.
        Platform.runLater(getGraph2D().getData()::clear);
        Axis2D.instance.setAxisAttributes(new AxisAttributes(false));
        Axis3D.instance.setAxisAttributes(new AxisAttributes(true));
        Platform.runLater(() -> AxisSetup.getInstance().updateFx(RedrawAxis.None));
        if (addOneEquation) clearExamples();

        Axis3D.instance.resetView();
    }

    /**
     * Gives the last, still blank line the type and defaults of the sheet now on show; None and
     * slider lines are left alone.
     */
    public void syncBlankEquationWithCurrentSheet() {
        ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
        if (eqPanels.isEmpty()) return;
        EquationPanel eqPanel = eqPanels.get(eqPanels.size() - 1);
        Graph graph = GraphManager.getInstance().get(eqPanel);
        DrawAttributes drawAttributes = graph.drawAttributes;

        // Sync any blank equation with current sheet
        if (eqPanel == null || drawAttributes.isNone() || drawAttributes.isSlider()) return;
        Platform.runLater(() -> {
            // The blank check runs later on the FX thread, so text typed in the meantime keeps the
            // line as it is.
            if (eqPanel.getEqText(1).trim().isEmpty()) {
                boolean is3D = getInstance().is3D();
                drawAttributes.setType(is3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
                drawAttributes.applyGraphDefaults();

                this.updateEqPanel(eqPanel);
                this.syncSheet(eqPanel);
                if (graph == GraphManager.getInstance().getCurrentGraph()) getInstance().updateTable();
            }
        });
    }

    /**
     * Moves the graph onto the sheet matching its type; for the current line it also switches the
     * tab and refills DrawSetup without overwriting a field being typed in.
     */
    public void syncSheet(EquationPanel eqPanel) {
        Graph graph = GraphManager.getInstance().get(eqPanel);
        DrawAttributes drawAttributes = graph.drawAttributes;
        int type = drawAttributes.is2D() ? 0 : 1;
        graph.setSheet(drawAttributes.is2D() ? Axis2D.instance : Axis3D.instance);
        if (eqPanel == GraphManager.getInstance().getCurrentEqPanel()) {
            Platform.runLater(() -> graphTabPane.getSelectionModel().select(type));
            DrawSetup.getInstance().updateFx(false);
        }
    }

    @Override
    public void selectEquationsFx(boolean selected) {
        // lockFocus is held while the base class ticks or unticks every line, so the current
        // equation stays put; one recompute then covers all the changes.
        lockFocus = true;
        super.selectEquationsFx(selected);
        lockFocus = false;
        draw(EVENT_RECOMPUTE);
        EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
        if (eqPanel != null && eqPanel.isEqCheck()) eqPanel.requestFocusEqTextCurrent();
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    /**
     * Only sets BigMath's cancel flag, and only while GraphRenderer reports a draw in progress.
     */
    public void cancel() {
        if (GraphRenderer.isDrawing()) {
            BigMath.setCancel(true); // Stop calculation
        }
    }

    public void convertGraphToTableFx() {
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;

        // Change ComboBox selection to Table if not already
        if (!drawAttributes.isTable()) {
            // Selecting "Table" lets DrawSetup's action handler switch the graph, with lockFocus
            // held during the switch.
            lockFocus = true;
            DrawSetup.getInstance().getGraphComboBox3().getSelectionModel().select("Table");
            lockFocus = false;
        }
    }

    public static void setLock(boolean enable) {
        lock = enable;
    }

    /**
     * Event Handling
     */

    // Hide the long text field once the current equation scrolls out of view
    @FXML private void handleEquationScroll() {
        EquationPanel currentEqPanel = GraphManager.getInstance().getCurrentEqPanel();
        if (currentEqPanel == null) return;
        // Both bounds are compared in scene coordinates; while the current panel is visible, its
        // long text field is laid out again.
        Bounds paneBounds = scrollPane.localToScene(scrollPane.getBoundsInParent());
        Bounds nodeBounds = currentEqPanel.localToScene(currentEqPanel.getBoundsInLocal());
        if (paneBounds.intersects(nodeBounds)) {
            currentEqPanel.updateLongTextFieldLayoutFx();
        } else {
            longTextField.setVisible(false);
        }
    }

    @FXML public void handleHideTable(ActionEvent e) {
        // The table pane is put back at index 1 of the split pane and taken out when the toggle is
        // off.
        if (((ToggleButton) e.getSource()).isSelected()) splitPane.getItems().add(1, tablePane);
        else splitPane.getItems().remove(tablePane);
    }

    @FXML private void handleTableOpen() {
        TablePanel.getInstance().importCoordinatesFx();
    }

    @FXML private void handleTableOpenLive() {
        TablePanel.getInstance().importCoordinatesLiveFx();
    }

    @FXML private void handleTableSave() {
        TablePanel.getInstance().exportCoordinatesFx();
    }

    @FXML private void handleTableAdd() {
        TablePanel.getInstance().addRowFx();
    }

    @FXML private void handleTableRemove() {
        TablePanel.getInstance().removeRowFx();
    }

    @FXML private void handleGraphCopy() {
        captureScreenshot(License.Feature.COPY_GRAPH);
    }

    @FXML private void handleGraphSave() {
        captureScreenshot(License.Feature.SAVE_GRAPH);
    }

    /**
     * Exports the current graph as a model, or warns when no equation is selected.
     */
    @FXML private void handleGraphSaveModel() {
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph == null) {
            Util.reportWarning("""
                No equation is selected.
                Please click on an equation text field, then try again.""");
        }
        else currentGraph.exportObjFx();
    }

    /**
     * Releases the play toggle and returns the 3D view to its reset state.
     */
    @FXML private void handleGraphStop() {
        graphPlayButton.setSelected(false);
        Axis3D.instance.resetView();
    }

    @FXML private void handleGraphPlay() {
        Axis3D.instance.setRotating(graphPlayButton.isSelected());
    }

    /**
     * Zoom changes the axis ranges, so the fields are refilled and both redraw and recompute run.
     */
    @FXML private void handleGraphZoomAll() {
        GraphManager.getInstance().zoomAll();
        AxisSetup.getInstance().updateFx(RedrawAxis.All);
    }

    @FXML private void handleGraphZoomIn() {
        // Zoom in and zoom out both use a factor of two.
        GraphManager.getInstance().zoom(BigMath.TWO, true);
        AxisSetup.getInstance().updateFx(RedrawAxis.All);
    }

    @FXML private void handleGraphZoomOut() {
        GraphManager.getInstance().zoom(BigMath.TWO, false);
        AxisSetup.getInstance().updateFx(RedrawAxis.All);
    }

    @FXML private void handleGraphFront() {
        // Choosing a fixed view enables the rotate button.
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.FRONT);
    }

    @FXML private void handleGraphBack() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.BACK);
    }

    @FXML private void handleGraphLeft() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.LEFT);
    }

    @FXML private void handleGraphRight() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.RIGHT);
    }

    @FXML private void handleGraphBottom() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.BOTTOM);
    }

    @FXML private void handleGraphTop() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.TOP);
    }

    @FXML private void handleGraphRotate() {
        Axis3D.instance.rotateView();
    }

    @FXML private void handleGraphTab2D(Event e) {
        // Tab events are ignored under the lock; switchSheet receives true for the 2D tab and
        // false for the 3D tab.
        if (!lock && ((Tab) e.getSource()).isSelected()) switchSheet(true);
    }

    @FXML private void handleGraphTab3D(Event e) {
        if (!lock && ((Tab) e.getSource()).isSelected()) switchSheet(false);
    }

    @FXML private void handleGraphScroll(ScrollEvent scrollEvent) {}

    /**
     * Duplicates the current line with the texts shown in its panel, then recomputes; nothing
     * happens without a current graph.
     */
    @FXML
    public void handleEquationDuplicate() {
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph != null) {
            DrawAttributes clone = currentGraph.drawAttributes.clone();
            clone.equation1 = GraphManager.getInstance().getCurrentEqPanel().getEqText(1);
            clone.equation2 = GraphManager.getInstance().getCurrentEqPanel().getEqText(2);
            clone.equation3 = GraphManager.getInstance().getCurrentEqPanel().getEqText(3);
            insertEquation(clone, null, true);
            recompute();
        }
    }

    @FXML private void handleExample1() {
        openExampleFx("Plot implicit equations", "examples/implicit.gc3");
    }

    @FXML private void handleExample2() {
        openExampleFx("Plot inequality functions", "examples/inequality.gc3");
    }

    @FXML private void handleExample3() {
        openExampleFx("Define functions with conditions", "examples/condition.gc3");
    }

    @FXML private void handleExample4() {
        openExampleFx("Define recursive functions", "examples/recursive.gc3");
    }

    @FXML private void handleExample5() {
        openExampleFx("Define series functions", "examples/series.gc3");
    }

    @FXML private void handleExample6() {
        openExampleFx("Plot parametric equations", "examples/parametric.gc3");
    }

    @FXML private void handleExample7() {
        openExampleFx("Plot spherical and cylindrical equations", "examples/polar.gc3");
    }

    @FXML private void handleExample8() {
        openExampleFx("Plot solid of revolution", "examples/revolution.gc3");
    }

    @FXML private void handleExample9() {
        openExampleFx("Plot inequality functions (2D)", "examples/inequality2d.gc3");
    }

    /**
     * Helper methods
     */

    private void openExampleFx(String exampleName, String url) {
        // Tab 0 (2D) is chosen only when the example name contains "2D"; openFile then selects the
        // tab again from the file's contents.
        graphTabPane.getSelectionModel().select(exampleName.contains("2D") ? 0 : 1);
        openFile(MainApplication.class.getResource(url));
    }

    /**
     * In 2D all 3D view buttons are disabled, and rotate also stays off while the 3D view is
     * DEFAULT; the axes are redrawn without a recompute, and a blank last line takes the new
     * sheet's type.
     */
    private void switchSheet(boolean is2D) {
        Platform.runLater(() -> {
            graphPlayButton.setDisable(is2D);
            graphFrontButton.setDisable(is2D);
            graphBackButton.setDisable(is2D);
            graphLeftButton.setDisable(is2D);
            graphRightButton.setDisable(is2D);
            graphTopButton.setDisable(is2D);
            graphBottomButton.setDisable(is2D);
            graphRotateButton.setDisable(is2D || Axis3D.instance.getViewMode() == Axis3D.ViewMode.DEFAULT);
        });
        Axis3D.instance.setTraceSphereVisible(false);
        AxisSetup.getInstance().updateFx(RedrawAxis.Refresh);
        getInstance().syncBlankEquationWithCurrentSheet();
    }

    /**
     * The table is refreshed on the calling thread only for graph lines; the buttons and clearing
     * of rows happen later on the FX thread.
     */
    public void updateTable() {
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentDrawAttributes();
        boolean enable = drawAttributes != null && drawAttributes.isGraph();
        if (enable) TablePanel.getInstance().refresh();
        Platform.runLater(() -> {
            Util.setEnable(enable, new Node[]{tableAdd, tableRemove});
            if (!enable) table.getItems().clear();
        });
    }

    public void clearViewButtonSelection() {
        Platform.runLater(() -> {
            view.selectToggle(null);
            // With no view selected, rotate is disabled on the 3D sheet and enabled on the 2D one.
            graphRotateButton.setDisable(getInstance().is3D());
        });
    }

    private void clearExamples() {
        Platform.runLater(() -> examples.selectToggle(null));
    }

    public MyAreaChart<Number, Number> getGraph2D() {
        return graph2D;
    }

    public SubScene getGraph3D() {
        return graph3D;
    }

    @Override
    public void resetAllSettings() {
        // After the base reset, the preset colours are cleared and the number-format controls
        // reloaded.
        super.resetAllSettings();
        Presets.getInstance().clearColors();
        DecimalSetup.getInstance().updateFx();
    }

    public TableView<Object[]> getTable() {
        return table;
    }

    /**
     * Tab 1 is the 3D sheet.
     */
    public boolean is3D() {
        return graphTabPane.getSelectionModel().isSelected(1);
    }

    public void captureScreenshot(License.Feature action) {
        try {
            int[] resolution = License.isMacOS() ? new int[]{-1, 3000, 1500, 0} : new int[]{0, 1500, 3000, -1};
            // -1 = custom, 0 = full, positive integer = exact value
            int n = resolution.length;

            // Graph node to snapshot
            Node graphNode = is3D() ? getGraph3D() : getGraph2D();

            /* Resolution dialog options:
             * fixed widths, full size and custom */
            ButtonType[] resolutionOptionsForDialog = new ButtonType[n];
            Bounds bounds = graphNode.getBoundsInLocal();
            // In the resolution array, -1 labels a "Custom..." button, 0 the node's own size such
            // as "800x600", and a positive width shows the scaled size from getResolution.
            for (int i = 0; i < n; i++) {
                if (resolution[i] == -1) resolutionOptionsForDialog[i] =  new ButtonType("Custom...", ButtonBar.ButtonData.OTHER);
                else if (resolution[i] == 0) resolutionOptionsForDialog[i] =  new ButtonType(Math.round(bounds.getWidth()) + "x" + Math.round(bounds.getHeight()), ButtonBar.ButtonData.OTHER);
                else resolutionOptionsForDialog[i] = new ButtonType(getResolution(bounds, resolution[i]), ButtonBar.ButtonData.OTHER);
            }

            ButtonType answer = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Which resolution?", resolutionOptionsForDialog);

            double width;
            if (answer == resolutionOptionsForDialog[0]) width = bounds.getWidth();
            else if (answer == resolutionOptionsForDialog[1]) width = resolution[1];
            else if (answer == resolutionOptionsForDialog[2]) width = resolution[2];
            else if (answer == resolutionOptionsForDialog[3]) {
                // Ask user for integer input
                int res = 1;
                boolean done = false;
                // Asks again until the input is an integer from 10 to 10000; Cancel ends the
                // capture, and an accepted width becomes the next default.
                while (!done) {
                    TextInputDialog textInputDialog = new TextInputDialog("" + Config.getInstance().getCustomResolution());
                    textInputDialog.setTitle(License.productName());
                    textInputDialog.setHeaderText(null);
                    textInputDialog.setContentText("Width size (pixels):");
                    Util.applyJMetro(textInputDialog.getDialogPane().getScene());
                    textInputDialog.showAndWait(); // Only JavaFX Thread
                    String resStr = textInputDialog.getResult();
                    if (resStr == null) return; // Cancel pressed
                    try {
                        res = Integer.parseInt(resStr);
                        if (res < 10) Util.showMessageDialogFx(Alert.AlertType.WARNING, "Width must be 10 pixels or greater!");
                        else if (res > 10000) Util.showMessageDialogFx(Alert.AlertType.WARNING, "Width cannot be great than 10,000 pixels!");
                        else done = true;
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid resolution: " + resStr);
                        Util.showMessageDialogFx(Alert.AlertType.WARNING, "Invalid integer: " + resStr + "\nTry again with a valid integer.\n(If you type 2000, the resolution will 2000x2000 pixels)");
                    }
                }
                Config.getInstance().setCustomResolution(res);
                width = res;
            }
            else return; // Cancelled

            System.out.println("Taking screenshot..." + getResolution(bounds, width));
            SnapshotParameters params = new SnapshotParameters();
            // The graph has no background of its own: take the one behind it, or light labels vanish on white
            for (Node node = graphNode; node != null; node = node.getParent()) {
                // The nearest Region ancestor with a background fill supplies the first fill as
                // the snapshot background.
                if (node instanceof Region r && r.getBackground() != null && !r.getBackground().getFills().isEmpty()) {
                    params.setFill(r.getBackground().getFills().get(0).getFill());
                    break;
                }
            }
            // For example, a 750-pixel-wide node and a chosen width of 1500 give s = 2, so both
            // dimensions double.
            double s = width / bounds.getWidth();
            params.setTransform(new Scale(s, s));
            Image image = graphNode.snapshot(params, null);

            // The image is either put on the system clipboard or written as PNG to the chosen
            // file; any error in the capture is reported rather than thrown.
            if (action == License.Feature.COPY_GRAPH) {
                System.out.println("Copying to clipboard...");
                ClipboardContent content = new ClipboardContent();
                content.putImage(image);
                Clipboard.getSystemClipboard().setContent(content);
            } else if (action == License.Feature.SAVE_GRAPH) {
                File file = getInstance().showFileChooserFx(true, "png", "PNG");
                if (file != null) {
                    System.out.println("Saving to " + file.getAbsolutePath());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
                    }
                }
            }
        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    /**
     * Keeps the node's aspect ratio: bounds of 800x600 and a width of 1500 give "1500x1125".
     */
    private static String getResolution(Bounds bounds, double resolution) {
        return Math.round(resolution) + "x" + Math.round(resolution * bounds.getHeight() / bounds.getWidth());
    }

    /**
     * Each value is labelled with the current axis title and formatted by Util.roundCalResult; the
     * z line is added only when z is not null, and the text is set on the FX thread.
     */
    public void displayCoordinatesResult(Number x, Number y, Number z) {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        String coordinatesText = axisAttributes.getTitleX() + " = " + Util.roundCalResult(x) + "\n"
                + axisAttributes.getTitleY() + " = " + Util.roundCalResult(y);
        if (z != null) coordinatesText += "\n" + axisAttributes.getTitleZ() + " = " + Util.roundCalResult(z);
        String finalCoordinatesText = coordinatesText;
        Platform.runLater(() -> resultTextArea.setText(finalCoordinatesText));
    }

}
