/*
 * Abstract controller for the main window, whose subclasses supply the tabs, equation creation,
 * file reading and writing, and recomputation. The equation lines live in FunctionManager's list
 * and are mirrored by eqContainer's children. Most methods change the list at once on the calling
 * thread and change the window through Platform.runLater, so position math is done on the list.
 * This class also runs the file menu, the recent files, the title, the progress display and the
 * automatic slider lines for graphs. initialize builds the tabs and the recent menu, then starts a
 * new document with one empty line.
 */
package soltevan.calculator.gui;

import java.io.*;
import java.util.*;
import java.util.regex.*;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.*;
import javafx.scene.layout.VBox;
import javafx.stage.*;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.*;
import soltevan.calculator.util.*;

public abstract class MainPanel {
    protected static MainPanel instance;
    /**
     * Matches the start of a definition: a name, an optional parenthesized parameter list, then
     * "=" not followed by "=", "<" or ">". "f(x)=x^2" gives group 1 "f", "a = 2" gives "a", and "a
     * == 2" or "a <= 2" do not match.
     */
    private static final Pattern DEFINITION = Pattern.compile("\\s*([\\p{L}_][\\p{L}\\p{N}_]*)\\s*(\\([^)]*\\))?\\s*=(?![=<>])");

    @FXML protected TabPane setup;
    @FXML protected TextField longTextField;
    @FXML protected TextArea resultTextArea;
    @FXML protected VBox eqContainer;
    @FXML protected Menu recentMenu;
    @FXML protected ProgressBar progressBar;
    @FXML protected ProgressIndicator refreshIndicator;

    /**
     * Null while the document has never been saved, which makes handleSave go through Save As.
     */
    protected File file;
    /**
     * While true, addVariables adds no slider lines.
     */
    protected boolean isFileLoading;

    public static MainPanel getInstance() {
        return instance;
    }

    @FXML
    protected void initialize() {
        // A failure while building the tabs is reported, and the menu and the first line are still
        // set up.
        try {
            initTabsFx();
        } catch (IOException e) {
            Util.reportError(e);
        }
        updateRecentFilesMenusFx();
        newFile(true);
    }

    protected abstract void initTabsFx() throws IOException;

    public abstract void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus);

    public abstract void openFile(Object file, boolean setCurrentFile) throws IOException;

    public abstract void saveFile(File file) throws IOException;

    public abstract void eqContainerChanged(EquationPanel eqPanel, DialogEvent event);

    public abstract void updateEqPanel(EquationPanel eqPanel);

    public abstract void recompute();

    public TextArea getResultTextArea() {
        return resultTextArea;
    }

    /**
     * Clears the functions and the file at once, but the window's lines are cleared later on the
     * FX thread.
     */
    public void newFile(boolean addOneEquation) {
        FunctionManager.getInstance().clear();
        file = null;
        Platform.runLater(() -> eqContainer.getChildren().clear());
        updateTitle();
        if (addOneEquation) {
            insertEquation("", null, true);
        }
    }

    public void updateTitle() {
        // The title is built on the calling thread and applied only once the result area sits in a
        // scene whose window is a Stage.
        String title = License.productName() + (file == null ? "" : " - " + file.getName());
        Platform.runLater(() -> {
            if (resultTextArea.getScene() != null && resultTextArea.getScene().getWindow() instanceof Stage stage) {
                stage.setTitle(title);
            }
        });
    }

    /** The list at once, the window through runLater; after the current line when target is null. */
    public void insertEquation(EquationPanel eqPanel, boolean after, EquationPanel target) {
        List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        // Position comes from target, or from the current line when target is null.
        int found = eqPanels.indexOf(target != null ? target : FunctionManager.getInstance().getCurrentEqPanel());
        // A line not in the list, or no current line, makes the new line go at the end. With [A,
        // B, C] and target B, after=true gives index 2 and after=false gives index 1.
        int index = found < 0 ? eqPanels.size() : found + (after ? 1 : 0);
        eqPanels.add(index, eqPanel);
        // The container is updated later and may hold fewer children than the list had, so the
        // index is clamped: index 5 with 3 children appends.
        Platform.runLater(() -> eqContainer.getChildren().add(Math.min(index, eqContainer.getChildren().size()), eqPanel));
    }

    public void insertBlankEquation() {
        List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        EquationPanel last = eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1);
        // Adds an empty line after the last one unless the last line's first text is already
        // blank; when there are no lines, it adds with no anchor line.
        if (last == null || !last.getEqText(1).trim().isEmpty()) {
            insertEquation("", last, false);
        }
    }

    public void focusFirstEnabledEqPanel() {
        List<EquationPanel> eqPanels = new ArrayList<>(FunctionManager.getInstance().getEqPanels());
        // Picks the first checked line, or the first line if none is checked; with no lines
        // nothing is focused.
        EquationPanel eqPanel = eqPanels.stream().filter(EquationPanel::isEqCheck).findFirst().orElse(eqPanels.isEmpty() ? null : eqPanels.get(0));
        if (eqPanel != null) {
            FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
            eqPanel.requestFocusEqText(1);
        }
    }

    public void openFile(Object file) {
        // Opening runs on its own thread so the FX thread stays free; only a File argument becomes
        // the current file.
        new Thread(() -> {
            try {
                openFile(file, file instanceof File);
            } catch (Throwable e) {
                Util.reportError(e);
            }
            // A failed or cancelled open leaves no line to type in.
            if (FunctionManager.getInstance().getEqPanels().isEmpty()) {
                insertEquation("", null, true);
            }
        }).start();
    }

    public void updateRecentFilesMenusFx() {
        recentMenu.getItems().clear();
        // Reads at most four recent-file slots and stops at the first empty path.
        for (int i = 0; i < 4; i++) {
            String path = Config.getInstance().getFile(i);
            if (path.isEmpty()) {
                break;
            }
            File recent = new File(path);
            if (!recent.isFile()) {
                // After removing a vanished file, i-- makes the loop read slot i again.
                Config.getInstance().removeFile(i--);
                Platform.runLater(() -> Util.reportWarning("This file no longer exists and was removed from the recent files:\n" + path));
                continue;
            }
            MenuItem item = new MenuItem(path);
            item.setMnemonicParsing(false);
            item.setOnAction(e -> {
                // The file is checked again at click time; if it is gone, the menu is rebuilt,
                // which removes the entry and warns.
                if (recent.isFile()) {
                    openFile(recent);
                } else {
                    updateRecentFilesMenusFx();
                }
            });
            recentMenu.getItems().add(item);
        }
        recentMenu.setDisable(recentMenu.getItems().isEmpty());
    }

    public void toggleRefreshFx(boolean refresh) {
        refreshIndicator.setVisible(refresh);
    }

    /**
     * Visible shows an indeterminate bar and hidden resets it to 0; text and max do not affect the
     * display.
     */
    public void initProgressBar(boolean visible, String text, int max) {
        Platform.runLater(() -> {
            progressBar.setVisible(visible);
            progressBar.setProgress(visible ? ProgressIndicator.INDETERMINATE_PROGRESS : 0);
        });
    }

    public void updateMainResult() {
        FunctionManager manager = FunctionManager.getInstance();
        Function function = manager.get(manager.getCurrentEqPanel());
        // Shows the current line's result, or an empty text when there is no function or no
        // result.
        String result = function == null || function.getResult() == null ? "" : function.getResult();
        Util.runFx(() -> resultTextArea.setText(result));
    }

    public void addEquationVariables() {
        boolean added = false;
        for (EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
            // Uses |= rather than || so every line gets its sliders, and recompute runs only once
            // afterwards.
            added |= addVariables(eqPanel);
        }
        if (added) {
            recompute();
        }
    }

    public void addEquationVariables(EquationPanel eqPanel) {
        if (addVariables(eqPanel)) {
            recompute();
        }
    }

    /** For a graph, a slider line `name = 1` for each name no line defines; whether it added one. */
    private boolean addVariables(EquationPanel eqPanel) {
        FunctionManager manager = FunctionManager.getInstance();
        // During file loading, or for a line with no function, nothing is added.
        Function function = isFileLoading ? null : manager.get(eqPanel);
        if (function == null) {
            return false;
        }
        Set<String> names = new LinkedHashSet<>();
        StringBuilder text = new StringBuilder();
        // Names come from equations 1 to 3 of the line, skipping function definitions and
        // comments; the text is kept for the call check below.
        for (int i = 1; i <= 3; i++) {
            MathExpression eq = function.getEquation(i);
            if (eq != null && !eq.isFunction() && !eq.isComment()) {
                names.addAll(eq.getNames());
                text.append(eq).append('\n');
            }
        }
        // Only a line that uses a graph variable gets sliders.
        if (names.stream().noneMatch(MathExpression.GRAPH_VARIABLES::contains)) {
            return false;
        }
        // Lines not parsed yet, like one added here, count by their text.
        Set<String> defined = new LinkedHashSet<>();
        for (EquationPanel panel : new ArrayList<>(manager.getEqPanels())) {
            // Only the first equation text of each line counts as a definition.
            Matcher m = DEFINITION.matcher(panel.getEqText(1));
            if (m.lookingAt()) {
                defined.add(m.group(1));
            }
        }
        EquationPanel after = eqPanel;
        for (String name : names) {
            if (!MathExpression.GRAPH_VARIABLES.contains(name) && !defined.contains(name) && !manager.isFunction(name)
                    && !Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(name) + "\\s*\\(").matcher(text).find()) {
                // The index is taken before inserting, and the line at that index then becomes the
                // next anchor, so each further slider goes after the one before.
                int index = manager.getEqPanels().indexOf(after) + 1;
                insertEquation(name + " = 1", after, false);
                after = manager.getEqPanels().get(index);
            }
        }
        // The anchor moves only when a line was inserted, so this is true once at least one slider
        // was added.
        return after != eqPanel;
    }

    public void selectEquationsFx(boolean selected) {
        for (EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
            eqPanel.setEqCheckFx(selected);
        }
    }

    public void resetAllSettings() {
        Config.getInstance().resetToDefault();
        // Reapplies the JMetro style to the scene after the reset, then recomputes with the
        // default settings.
        Util.applyJMetro(resultTextArea.getScene());
        recompute();
    }

    public File showFileChooserFx(boolean save, String ext, String description) {
        FileChooser chooser = createFileChooser(ext, description);
        Window window = resultTextArea.getScene().getWindow();
        // Returns null when the dialog is cancelled; otherwise the chosen folder is stored for the
        // next chooser.
        File chosen = save ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window);
        if (chosen == null) return null;
        Config.getInstance().setPath(chosen.getParent());
        // Appends the extension when a saved name lacks it, comparing case-insensitively: "notes"
        // becomes "notes." plus ext.
        if (save && !chosen.getName().toLowerCase().endsWith("." + ext)) chosen = new File(chosen.getPath() + "." + ext);
        return chosen;
    }

    public List<File> showFileChooserMultiFx(String ext, String description) {
        List<File> files = createFileChooser(ext, description).showOpenMultipleDialog(resultTextArea.getScene().getWindow());
        // Stores the folder of the first chosen file; a cancelled dialog returns null and stores
        // nothing.
        if (files != null) Config.getInstance().setPath(files.get(0).getParent());
        return files;
    }

    private FileChooser createFileChooser(String ext, String description) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description + " (*." + ext + ")", "*." + ext));
        String path = Config.getInstance().getPath();
        // Starts in the stored folder only if it still exists as a directory.
        if (path != null && new File(path).isDirectory()) chooser.setInitialDirectory(new File(path));
        return chooser;
    }

    @FXML protected void handleNew() {
        newFile(true);
    }

    @FXML protected void handleOpen() {
        File chosen = showFileChooserFx(false, License.fileExtension(), License.productName());
        if (chosen != null) {
            openFile(chosen);
        }
    }

    @FXML protected void handleSave() {
        if (file == null) {
            handleSaveAs();
        } else {
            saveFx(file);
        }
    }

    @FXML protected void handleSaveAs() {
        File chosen = showFileChooserFx(true, License.fileExtension(), License.productName());
        // The current file, the recent files and the title change only after a successful save.
        if (chosen != null && saveFx(chosen)) {
            file = chosen;
            Config.getInstance().addFile(chosen.getAbsolutePath());
            updateRecentFilesMenusFx();
            updateTitle();
        }
    }

    private boolean saveFx(File target) {
        try {
            saveFile(target);
            return true;
        } catch (Throwable e) {
            // Any failure is reported, and false tells handleSaveAs to keep the previous file.
            Util.reportError(e);
            return false;
        }
    }

    @FXML protected void handleExit() {
        // Stores the window size before the process exits.
        Config.getInstance().setWidth(resultTextArea.getScene().getWidth());
        Config.getInstance().setHeight(resultTextArea.getScene().getHeight());
        System.exit(0);
    }

    @FXML protected void handleSelectAll() {
        selectEquationsFx(true);
    }

    @FXML protected void handleDeselectAll() {
        selectEquationsFx(false);
    }

    @FXML protected void handleResetAllSettings() {
        resetAllSettings();
    }

    @FXML protected void handleHelp() {
        License.showHelp();
    }

    @FXML protected void handleProductPage() {
        License.showProductPage();
    }

    @FXML protected void handleWhatsNew() {
        License.showWhatsNewBlog();
    }

    @FXML protected void handleContact() {
        License.showContact();
    }
}
