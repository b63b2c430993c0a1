/*
 * Shows the current graph's coordinate rows in the main window's table, lets the user edit, add
 * and remove rows, and reads and writes those rows as CSV. Coordinates live in Number[] rows with
 * fixed slots: parametric values in 0 and 1, polar values in 2 to 4, cartesian x, y, z in 5 to 7
 * and a fourth table value in 8, while a labels list runs parallel to the rows. The toColumnIndex
 * array maps each visible column to one of these slots, and set() rebuilds it together with the
 * column titles, so export depends on set() having run for the graph's current attributes (row
 * import maps its own line). set() runs on a 500 ms timer thread whenever refresh() has flagged it and hands
 * every table change to the JavaFX thread through Platform.runLater. The Fx methods change the
 * model lists and the table items directly and in step.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.TextFieldTableCell;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.util.ExcelAdapter;

/**
 * One shared instance, created with the class, holds the refresh timer, the column titles and the
 * column-to-slot mapping; callers reach it through getInstance().
 */
public class TablePanel {
    private static final String NONE_SELECTED_ERROR = "No graph selected! Please click on an empty line to select it. Then try again.";
    /**
     * Regex character class matching the byte-order mark or a double quote; every line read from a
     * CSV has these removed before it is split, so quoted fields parse as plain numbers.
     */
    private static final String BOM_QUOTES = "[\ufeff\"]";
    /**
     * Removed from each data line, in addition to BOM_QUOTES, before the line is split.
     */
    private static final String BOM_STRING = "\u00ef\u00bb\u00bf";
    
    /**
     * Created eagerly, so the refresh timer in the constructor starts as soon as the class is
     * loaded.
     */
    private static final TablePanel instance = new TablePanel();

    /**
     * Row import sizes each new row as this minus one, giving nine numeric slots, 0 to 8, one for
     * each slot the mapping can address; slot 9 exists only in view rows, for the label.
     */
    private static final int DEFAULT_CSV_ROWS = 10;

    /**
     * Maps a visible column position to a slot in a coordinate row: -1 for an unused position, 9
     * for the label column. Nine positions are enough because the widest layout, a 3D parametric
     * polar graph, uses eight and leaves one for a 4D or label column.
     */
    private volatile int[] toColumnIndex = new int[9];
    /**
     * Column titles from the last set(), with x, y and the last z replaced by the axis titles;
     * export writes them as the CSV header.
     */
    private ArrayList<String> columns;
    private boolean foundOverLimit = false;
    /**
     * Set by refresh() and cleared by the timer just before it calls set(), so several refresh
     * requests within one period cause a single rebuild.
     */
    private volatile boolean refresh = false;
    
    /**
     * Whether CSV import reads a grid layout instead of one point per line. A non-live import
     * resets it and may set it from the user's Row/Grid answer; a live import leaves it as it is
     * and reuses the last choice.
     */
    private boolean importGrids;

    /**
     * Starts a single-threaded timer that checks the refresh flag every 500 ms after an initial
     * 500 ms delay. A pending refresh waits while a slider animation runs. Exceptions are reported
     * instead of thrown, because an uncaught exception would cancel every later run of a
     * fixed-rate task.
     */
    private TablePanel() { // only accessed once, during loading
        final int delay = 500;
        ScheduledExecutorService tableRefreshThread = Executors.newSingleThreadScheduledExecutor();
        tableRefreshThread.scheduleAtFixedRate(() -> {
            try {
                if (refresh && !GraphRenderer.isSliderRunning()) {
                    refresh = false;
                    set();
                }
            } catch (Exception e) {
                Util.reportError(e);
            }
        }, delay, delay, TimeUnit.MILLISECONDS);
    }

    public static TablePanel getInstance() {
        return instance;
    }

    /**
     * Returns a new mapping, filled by appending slots in order: parametric parameters, then polar
     * coordinates, then cartesian ones, then one 4D or label slot at the next free position. For
     * example a 2D polar graph maps to [2, 3, 5, 6], and a 2D graph with labels maps to [5, 6, 9];
     * a 2D polar label table puts the label in column 4. For a non-graph the current coordinate
     * list is cleared and every entry stays -1.
     */
    private int[] updateColumnIndexArray(DrawAttributes drawAtt) {
        int[] toColumnIndex = new int[this.toColumnIndex.length];
        int n = 0;
        // Reset first, so positions past the last used column read as -1 and row import drops
        // those file columns.
        Arrays.fill(toColumnIndex, -1);
        if (!drawAtt.isGraph()) getCoordinates().clear();
        else if (drawAtt.is2D()) {
            if (drawAtt.isParametric()) toColumnIndex[n++] = 0;
            if (drawAtt.isPolar()) {
                toColumnIndex[n++] = 2;
                toColumnIndex[n++] = 3;
            }
            toColumnIndex[n++] = 5;
            toColumnIndex[n++] = 6;
        } else if (drawAtt.is3D()) {
            if (drawAtt.isParametric()) {
                toColumnIndex[n++] = 0;
                toColumnIndex[n++] = 1;
            }
            if (drawAtt.isPolar()) {
                toColumnIndex[n++] = 2;
                toColumnIndex[n++] = 3;
                toColumnIndex[n++] = 4;
            }
            toColumnIndex[n++] = 5;
            toColumnIndex[n++] = 6;
            toColumnIndex[n++] = 7;
        }
        // Neither extra column advances n, so whichever is set ends up as the last visible column.
        if (drawAtt.isTable4D()) {
            toColumnIndex[n] = 8;
        }
        if (drawAtt.isTableLabel()) {
            toColumnIndex[n] = 9;
        }
        return toColumnIndex;
    }
    
    /**
     * Rebuilds the table from the current graph: titles, column mapping, sorted and de-duplicated
     * rows for equation graphs, then TableColumns and view rows. It runs on the timer thread, so
     * every change to the TableView is wrapped in Platform.runLater, while the model lists are
     * read here directly.
     */
    public void set() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (graph == null) return; // no current graph

        DrawAttributes drawAttributes = graph.drawAttributes;
        // clone it first before modifying it:
        columns = new ArrayList<>(drawAttributes.getAllParamVariables());

        AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();

        // The loop runs backwards, so when several variables are named z only the last one gets
        // the z-axis title; for example t, z, z becomes t, z and the z title.
        boolean zAlreadyFound = false;
        for (int i = columns.size() - 1; i >= 0; i--) {
            if (columns.get(i).equals("x")) {
                columns.set(i, axisAttributes.getTitleX());
            } else if (columns.get(i).equals("y")) {
                columns.set(i, axisAttributes.getTitleY());
            } else if (columns.get(i).equals("z") && !zAlreadyFound) {
                columns.set(i, axisAttributes.getTitleZ());
                zAlreadyFound = true;
            }
        }
        // Cell-level selection is on only for table graphs; for other graphs the selection stays
        // row-based.
        Platform.runLater(() -> MainPanel.getInstance().getTable().getSelectionModel().setCellSelectionEnabled(drawAttributes.isTable()));

        ArrayList<Number[]> originalCoordinates = getCoordinates();
        // With no rows the table items are emptied and the method returns before the columns or
        // the mapping are rebuilt; an empty table goes on, so its first row gets its columns.
        if (originalCoordinates == null || originalCoordinates.isEmpty() && !drawAttributes.isTable()) {
            Platform.runLater(() -> MainPanel.getInstance().getTable().getItems().clear());
            return;
        }

        // A copy of the list, so sorting and removing duplicates change only what is displayed;
        // the Number[] rows themselves are the graph's own objects.
        ArrayList<Number[]> coordinates = new ArrayList<>(originalCoordinates);
        // A new array swapped in, so the JavaFX thread never reads a half-built mapping.
        toColumnIndex = updateColumnIndexArray(drawAttributes);
        // Results of 100000 rows or more are shown unsorted. Tables are never reordered, because
        // setCellValueFx and the row insertion and removal methods use the displayed row index
        // directly as an index into the coordinate and label lists.
        if (coordinates.size() < 100000 && !drawAttributes.isTable()) { // sort & remove duplicates for equations only
            try {
                sort(coordinates);
                // remove duplicate rows:
                int i = coordinates.size() - 1;
                // After sorting, equal rows are adjacent, so each row is compared only with the
                // row before it, walking from the end. A row is dropped when every non-null value
                // equals the value in the same slot of the previous row; rows whose slots are all
                // null are kept.
                while (i > 0) {
                    boolean sameAsLastRow = true;
                    boolean nullRow = true;
                    for (int j = 0; j < coordinates.get(i).length; j++) {
                        if (coordinates.get(i)[j] != null) {
                            nullRow = false;
                            if (!coordinates.get(i)[j].equals(coordinates.get(i - 1)[j])) {
                                sameAsLastRow = false;
                            }
                        }
                    }
                    if (sameAsLastRow && !nullRow) {
                        coordinates.remove(i); // remove duplicates
                    }
                    i--;
                }
                coordinates.trimToSize();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }

        // This local list shadows the field of the same name; this.columns still holds the titles.
        List<TableColumn<Object[], String>> columns = new ArrayList<>();
        for (int col = 0; col < this.columns.size(); col++) {
            final TableColumn<Object[], String> tableColumn = new TableColumn<>(this.columns.get(col));
            // Intersection results keep x, y, z in slots 0 to 2 and map columns one to one, while
            // other graphs go through toColumnIndex. The slot is captured per column, so each cell
            // factory keeps reading its own slot.
            final int colIndex = graph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];
            tableColumn.setCellFactory(TextFieldTableCell.forTableColumn());
            tableColumn.setCellValueFactory(features -> getCellValue(features.getValue(), colIndex));
            // Commits go to setCellValueFx, which writes the new value back into the graph's rows.
            tableColumn.setOnEditCommit(event -> setCellValueFx(event.getNewValue(), event.getRowValue(), event.getTablePosition()));
            columns.add(tableColumn);
        }

        ObservableList<Object[]> viewRows = FXCollections.observableArrayList();
        if (!this.columns.isEmpty()) {
            int rowCount = 0;
            for (Number[] row : coordinates) {
                // View rows get 10 slots so slot 9 can hold the label beside the nine numeric
                // slots; intersection rows get 3.
                int n = drawAttributes.isDrawIntersection() ? 3 : 10;
                Object[] viewRow = new Object[n];
                System.arraycopy(row, 0, viewRow, 0, Math.min(row.length, 9));

                // Labels are taken by row position, so the labels list has to stay parallel to the
                // coordinate list.
                if (drawAttributes.isTableLabel() && drawAttributes.labels != null) {
                    viewRow[9] = drawAttributes.labels.get(rowCount++);
                }
                viewRows.add(viewRow);
            }
        }
        // Columns and items are installed in one UI task, so the new columns and the new rows
        // appear together.
        Platform.runLater(() -> {
            TableView<Object[]> table = MainPanel.getInstance().getTable();
            table.getColumns().setAll(columns);
            table.setItems(viewRows);
            if (table.isFocused()) {
                Util.clearFocusFx();
            }
        });
    }
    
    /**
     * Returns the list the table shows and edits: the intersection points while the graph draws
     * intersections, otherwise its coordinate rows. A current graph must exist, since it is
     * dereferenced without a check.
     */
    public ArrayList<Number[]> getCoordinates() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        return graph.drawAttributes.isDrawIntersection() ? graph.intersectionPoints : graph.drawAttributes.coords;
    }
    
    /**
     * Sorts rows slot by slot, comparing values through the evaluator's MathLib. A slot null in
     * both rows is skipped; when one value is null, the row that has a value comes first; for
     * example [1, 2] sorts before [1, null].
     */
    private void sort(ArrayList<Number[]> coordinates) {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        coordinates.sort((o1, o2) -> {
            for (int i = 0; i < o1.length; i++) {
                if (o1[i] == null || o2[i] == null) {
                    if (o1[i] == o2[i]) {
                        continue;
                    }
                    if (o1[i] != null) {
                        return -1;
                    }
                    return 1;
                }
                int compare = math.compare(o1[i], o2[i]);
                if (compare != 0) {
                    return compare;
                }
            }
            return 0;
        });
    }
    
    /**
     * Formats one cell: empty for a slot past the row's end or a null value, rounded through
     * Util.roundCalResult for numbers, and toString for anything else, such as the label in slot
     * 9. The bound check covers 3-slot intersection rows.
     */
    private ReadOnlyObjectWrapper<String> getCellValue(Object[] row, int index) {
        String valueStr;
        if (index >= row.length || row[index] == null) {
            valueStr = "";
        } else if (row[index] instanceof Number value) {
            valueStr = Util.roundCalResult(value);
        } else {
            valueStr = row[index].toString();
        }
        return new ReadOnlyObjectWrapper<>(valueStr);
    }
    
    /**
     * Handles a committed cell edit. A non-table graph is converted to a table first, and the edit
     * then goes into its coordinate rows at the edited row index. The label column writes the
     * labels list; other columns parse the text with Util.createNumber and store it in both the
     * view row and the model row, and an empty cell stores null in both.
     */
    private void setCellValueFx(Object value, Object[] viewRow, TablePosition<Object[], String> position) {
        try {
            Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
            if (!currentGraph.drawAttributes.isTable()) {
                MainPanel.getInstance().convertGraphToTableFx(); // convert graph to table
            }
            // The cells come from TextFieldTableCell, so the committed value is a String.
            String valueStr = ((String) value).trim();
            int col = position.getColumn();
            // The slot is chosen the same way as in set(), so the view row and the model row stay
            // aligned.
            int colIndex = currentGraph.drawAttributes.isDrawIntersection() ? col : toColumnIndex[col];
            
            if (isLabelColumn(col)) {
                viewRow[colIndex] = valueStr;
                currentGraph.drawAttributes.labels.set(position.getRow(), valueStr);
            } else {
                // The value is written to the model row and to the view row the cell reads, so the
                // table shows it without waiting for a rebuild.
                Number[] actualRow = currentGraph.drawAttributes.coords.get(position.getRow());
                if (valueStr.isEmpty()) {
                    actualRow[colIndex] = null;
                    viewRow[colIndex] = null;
                } else {
                    viewRow[colIndex] = actualRow[colIndex] = Util.createNumber(valueStr);
                }
            }
            
            // The blank row is also added when the list is empty; only slots 0 to 7 of the last
            // row are checked.
            Number[] lastRow = null;
            ArrayList<Number[]> coordinates = getCoordinates();
            if (!coordinates.isEmpty()) {
                lastRow = coordinates.get(coordinates.size() - 1);
            }
            if (lastRow == null ||
                    lastRow[0] != null || lastRow[1] != null || lastRow[2] != null ||
                    lastRow[3] != null || lastRow[4] != null || lastRow[5] != null ||
                    lastRow[6] != null || lastRow[7] != null) { // last row is not empty
                addNewRowFx(Graph.newRow()); // keep an empty row at the end
            }
            if (!ExcelAdapter.isPasting) { // skip while pasting
                // rowSelectedFx then reads the point from the edited view row and shows it.
                MainPanel.getInstance().draw(MainPanel.EVENT_ENTER);
                rowSelectedFx(viewRow);
            }
            
            MainPanel.getInstance().getTable().requestFocus();
        } catch (CancelException e) {
        } catch (Exception e) {
            // Any failure other than CancelException, which is dropped silently, is printed and
            // shown as a warning with the exception message or a fallback text.
            e.printStackTrace();
            Util.reportWarningAndWaitFx(e.getMessage() == null ? "Invalid entry!" : e.getMessage());
        }
    }
    
    /**
     * True for the label column, the one that updateColumnIndexArray maps to slot 9.
     */
    private boolean isLabelColumn(int col) {
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
        return drawAttributes.isTableLabel() && toColumnIndex[col] == 9;
    }
    
    /**
     * Inserts a row of zeros below the selected row, or at the top when nothing is selected, then
     * selects its first cell; for example with row 4 selected the new row goes to index 5. A
     * non-table graph is converted to a table, while a table is only redrawn.
     */
    public void addRowFx() {
        TableView<Object[]> table = MainPanel.getInstance().getTable();
        int selectedIndex = table.getSelectionModel().getSelectedIndex();
        int row = selectedIndex == -1 ? 0 : selectedIndex + 1;
        // also inserts the row's label
        addNewRowFx(row, Graph.newRowZeros());
        
        table.getSelectionModel().clearAndSelect(row, table.getColumns().get(0));
        table.requestFocus();
        if (!GraphManager.getInstance().getCurrentGraph().drawAttributes.isTable()) {
            MainPanel.getInstance().convertGraphToTableFx(); // convert graph to table
        } else {
            MainPanel.getInstance().draw(MainPanel.EVENT_KEY_PRESS);
        }
    }
    
    /**
     * Removes the selected row from the coordinates, table items and labels, then selects the row
     * now at the same index or the new last row. For example removing index 4 of 5 rows selects
     * index 3; removing the only row leaves nothing selected.
     */
    public void removeRowFx() {
        TableView<Object[]> table = MainPanel.getInstance().getTable();
        int row = table.getSelectionModel().getSelectedIndex();
        if (row == -1) return;

        removeRowFx(row);

        // select the nearest remaining row
        row = Math.min(row, getCoordinates().size() - 1);
        if (row >= 0) {
            table.getSelectionModel().clearAndSelect(row, table.getColumns().get(0));
        }
        if (!GraphManager.getInstance().getCurrentGraph().drawAttributes.isTable()) {
            MainPanel.getInstance().convertGraphToTableFx(); // convert graph to table
        } else MainPanel.getInstance().draw(MainPanel.EVENT_KEY_PRESS);
        table.requestFocus();
    }

    /**
     * Only sets the flag, so it can be called from any thread; the timer calls set() within about
     * 500 ms, or after a running slider animation stops.
     */
    public void refresh() {
        refresh = true;
    }
    
    /**
     * Replaces the graph's coordinates and labels with the rows of a CSV file. The file is opened
     * to find the separator from the first line, opened again to count columns and detect a
     * header, and, when there is no header, opened a third time so the first line is read as data.
     * Lines are read either one point per line through toColumnIndex or as a grid. Lines with
     * invalid numbers are skipped and counted; if no rows result a RuntimeException is thrown,
     * otherwise the skipped lines are reported.
     */
    public void openFileFx(File file, Graph graph, boolean isLive) throws FileNotFoundException {
        System.out.println("Importing coordinates: " + file);
        System.out.println("graph: " + graph.toString());

        ArrayList<Number[]> coordinates = graph.drawAttributes.coords;
        coordinates.clear();
        graph.clearLabels();
        // The line's own columns, so reading another line leaves the current line's as they are.
        ArrayList<String> columns = graph.drawAttributes.getAllParamVariables();
        int[] toColumnIndex = updateColumnIndexArray(graph.drawAttributes);
        final DrawAttributes drawAttributes = graph.drawAttributes;
        // ignoredRows counts lines rejected by Util.createNumber; errorRow, errorCol and errorMsg
        // stop changing once the first such line is met, so they point at the first invalid value.
        int ignoredRows = 0;
        String errorMsg = "";
        int errorRow = 0, errorCol = 0, fileCols = 0;
        boolean hasHeader = false;
        Scanner scanner = new Scanner(file);

        // set csvSeparator:
        char csvSeparator = ',';
        // A semicolon anywhere in the first line wins, then a tab, then a comma; for example
        // "1;2,5" is split on semicolons. An empty file keeps the comma.
        if (scanner.hasNextLine()) {
            String firstLineStr = scanner.nextLine().trim().replaceAll(TablePanel.BOM_QUOTES, "");
            scanner.close();

            if (firstLineStr.indexOf(';') != -1) csvSeparator = ';'; // assume ; is the separator
            else if (firstLineStr.indexOf('\t') != -1) csvSeparator = '\t'; // assume tab is the separator
            else if (firstLineStr.indexOf(',') == -1) // no known separator
                throw new RuntimeException("Invalid csv file: Missing comma or tab separators.");
        }
        // Reopened so the header check starts again at the first line.
        scanner.close();
        scanner = new Scanner(file);

        // check for column headers:
        if (scanner.hasNextLine()) {
            // Splits the first line on the separator to count its fields into fileCols. Only the
            // first field is tested as a number, and if Util.createNumber rejects it the line is
            // taken as a header; for example "x,y,z" gives fileCols 3 with a header, and "1,2"
            // gives 2 without one.
            String s = scanner.nextLine().trim().replaceAll(TablePanel.BOM_QUOTES, "");
            String header;
            int indexOfComma;
            do {
                indexOfComma = s.indexOf(csvSeparator);
                if (indexOfComma == -1) header = s.trim();
                else {
                    header = s.substring(0, indexOfComma).trim();
                    s = s.substring(indexOfComma + 1);
                }
                if (fileCols == 0) {
                    try {
                        Util.createNumber(header);
                    } catch (NumberFormatException e) {
                        hasHeader = true; // assume file already has column headers in table
                    }
                }
                fileCols++;
            } while (indexOfComma != -1);
        }
        
        // A live re-read keeps the earlier Row/Grid choice; any other import starts in row mode.
        if (!isLive) importGrids = false;

        // With a header the scanner is already past the first line, so reading starts below it and
        // the first data line is reported as row 2.
        if (hasHeader) errorRow = 1; // start counting under the table labels
        else {
            // Without a header the file is reopened so its first line is imported as data.
            scanner.close();
            scanner = new Scanner(file);

            if (fileCols != 0) {
                // The Row/Grid question is asked only for graphs that are neither 2D nor a 3D
                // graph read from three columns, and that have no label or color index column;
                // everything else is read as rows.
                if (!drawAttributes.is2D() && (!drawAttributes.is3D() || fileCols != 3)
                        && !drawAttributes.isTableLabel() && !drawAttributes.isTableColorIndex()) {
                    ButtonType grid = new ButtonType("Grid");
                    if (!isLive) {
                        // importGrids becomes true only when the user picks the Grid button; any
                        // other answer keeps row mode.
                        importGrids = grid == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                                "In this file, are the coordinates represented by each row or each grid?",
                                new ButtonType("Row"), grid);
                    }
                }
                // Only row imports get this warning; file columns past the mapping are dropped,
                // and slots no file column reaches stay null.
                if (!isLive && !importGrids && columns.size() != fileCols) {
                    Util.reportWarningAndWaitFx("There are " + fileCols + " columns in file but there are " + columns.size() +
                            " columns available for current graph type.\nThe coordinates will be imported anyways.");
                }
            }
        }

        // check if importing rows or grids:
        if (!importGrids) { // import rows
            while (scanner.hasNextLine()) {
                String line = "";
                try {
                    // Quotes and byte-order marks are removed from anywhere in the line before it
                    // is split.
                    String s = scanner.nextLine().trim().replaceAll(TablePanel.BOM_QUOTES, "").replaceAll(TablePanel.BOM_STRING, "");
                    line = s;
                    if (ignoredRows == 0) errorRow++; // used for error checking

                    if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty()) continue; // skip empty lines

                    // Nine numeric slots addressed through toColumnIndex; in a 2D polar graph
                    // mapped [2, 3, 5, 6], the line "1,2,3,4" fills slots 2, 3, 5 and 6 with 1, 2,
                    // 3 and 4.
                    Number[] newRow = new Number[TablePanel.DEFAULT_CSV_ROWS - 1];
                    String label = "";
                    int i = 0, indexOfComma;
                    // A trailing separator makes the last field end at a separator too, so one
                    // indexOf loop handles every field.
                    s += csvSeparator;
                    while ((indexOfComma = s.indexOf(csvSeparator)) != -1 &&
                            i < fileCols && i < toColumnIndex.length) {
                        String numStr = s.substring(0, indexOfComma).trim();
                        if (ignoredRows == 0) {
                            errorMsg = numStr;
                            errorCol = i + 1; // used for error checking
                        }
                        // The file column mapped to 9 is kept as text for the labels list instead
                        // of being parsed.
                        if (drawAttributes.isTableLabel() && (toColumnIndex[i] == 9)) {
                            label = numStr;
                        } else if (toColumnIndex[i] != -1) {
                            // A field that Util.createNumber rejects ends the line in the catch
                            // below before the row is added, so a partly parsed row is never kept.
                            newRow[toColumnIndex[i]] = Util.createNumber(numStr);
                        }
                        s = s.substring(indexOfComma + 1);
                        i++;
                    }
                    coordinates.add(newRow);
                    // One label per kept row keeps the labels list parallel to the coordinates.
                    if (drawAttributes.isTableLabel()) {
                        graph.drawAttributes.labels.add(label);
                    }
                } catch (NumberFormatException err) {
                    // The line is counted and skipped, and reading goes on with the next line.
                    ignoredRows++;
                    System.out.println("ImportRows Error: " + line);
                }
            }
        } else { // import grids
            // The first line holds column coordinates: its first field is skipped and each other
            // field is the y value of its column. Every later line starts with an x value, and
            // each further field is a z value, stored as a point in cartesian slots 5, 6 and 7.
            // For example "0,10,20" followed by "1,5,6" yields the points (1, 10, 5) and (1, 20,
            // 6).
            Number[] firstRow = new Number[fileCols];
            boolean firstLine = true;
            while (scanner.hasNextLine()) {
                String line = "";
                try {
                    String s = scanner.nextLine().trim().replaceAll(TablePanel.BOM_QUOTES, "").replaceAll(TablePanel.BOM_STRING, "");
                    line = s;
                    if (ignoredRows == 0) errorRow++; // used for error checking

                    if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty()) continue; // skip empty lines

                    int i = 0, indexOfComma;
                    Number firstNumberOfThisRow = null;
                    s += csvSeparator;
                    while ((indexOfComma = s.indexOf(csvSeparator)) != -1 &&
                            i < fileCols) {
                        String numStr = s.substring(0, indexOfComma).trim();
                        if (ignoredRows == 0) {
                            errorMsg = numStr;
                        }
                        if (firstLine) {
                            // The corner field of the first line is not parsed.
                            firstRow[i] = (i == 0) ? null : Util.createNumber(numStr);
                        } else if (i == 0) {
                            firstNumberOfThisRow = Util.createNumber(numStr);
                        } else {
                            // Grid points use the same 9-slot layout as row imports, with only the
                            // cartesian slots filled.
                            coordinates.add(new Number[]{null, null, null, null, null,
                                    firstNumberOfThisRow, firstRow[i], Util.createNumber(numStr),
                                    null});

                            // An empty label for each point keeps the labels list parallel to the
                            // coordinates.
                            if (drawAttributes.isTableLabel()) graph.drawAttributes.labels.add("");
                        }
                        s = s.substring(indexOfComma + 1);
                        i++;
                    }
                    firstLine = false;
                } catch (NumberFormatException err) {
                    ignoredRows++;
                    System.out.println("ImportRows Error: " + line);
                }
            }
        }
        scanner.close();
        // With no rows at all the import fails, quoting errorMsg, the last field read before the
        // first failure, when there is one.
        if (coordinates.isEmpty()) {
            if (errorMsg.isEmpty()) {
                throw new RuntimeException("Could not find any valid numbers in the file!");
            } else {
                throw new RuntimeException("The file contains invalid number:\n" + errorMsg);
            }
        } else if (ignoredRows != 0) {
            // Partial success is reported, not thrown; for example in row mode 2 bad lines among
            // 12 non-blank ones report 2 rows not imported and 10 imported, followed by the first
            // bad row, column and value.
            String message = ignoredRows + " row" +
                    (ignoredRows > 1 ? "s" : "") +
                    " contained invalid numbers and " +
                    (ignoredRows > 1 ? "were" : "was") +
                    " not imported. ";
            message += coordinates.size() + " row" +
                    (coordinates.size() > 1 ? "s were" : " was") +
                    " imported successfully.\n";
            message += "First invalid number is at [row=" +
                    errorRow + ", col=" + errorCol + "] with this value: ";
            message += errorMsg.isEmpty() ? "empty" : errorMsg;
            Util.reportError(message);
        }
        // Only a live-table graph that is still the current one gets its table name updated.
        if (graph == GraphManager.getInstance().getCurrentGraph() &&
                graph.drawAttributes.isLiveTable()) {
            graph.updateTableName();
        }
    }
    
    /**
     * Writes the current graph's visible columns as CSV: a header from the column titles, then one
     * line per row of getCoordinates(). It uses the titles and toColumnIndex left by the last
     * set(), so it follows the layout the table last showed.
     */
    public void exportCoordinatesFx() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (graph == null) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, TablePanel.NONE_SELECTED_ERROR);
            return;
        }
        final DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
        if (!drawAttributes.isGraph()) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING,
                    "The selected equation is not not a graph! Only graphs can be exported." +
                            "\nPlease click on a graph equation then try again.");
            return;
        }

        File file = MainPanel.getInstance().showFileChooserFx(true, "csv", "Comma Separated Values");

        if (file != null) {
            System.out.println("Exporting coordinates..." + file);
            try (FileWriter out = new FileWriter(file)) {
                StringBuilder s = new StringBuilder();
                int i;

                boolean alreadyFoundZ = false;
                for (i = 0; i < this.columns.size(); i++) {
                    String columnName = this.columns.get(i);
                    // Spherical variable names and, in cylindrical graphs, the first z are renamed
                    // in the header; other titles, including the axis titles put in by set(), are
                    // written as they are.
                    if (columnName.equals(DrawAttributes.SPHERICAL[0])) columnName = "theta";
                    else if (columnName.equals(DrawAttributes.SPHERICAL[1])) columnName = "phi";
                    else if (columnName.equalsIgnoreCase("z") && !alreadyFoundZ && drawAttributes.isCylindrical()) {
                        columnName = "height";
                        alreadyFoundZ = true;
                    }
                    // Header fields are joined with commas, with none after the last field.
                    s.append(columnName).append((i < this.columns.size() - 1) ? "," : "");
                }
                out.write(s + "\n");

                Number val;
                ArrayList<Number[]> coordinates = getCoordinates();
                for (int rowIndex = 0; rowIndex < coordinates.size(); rowIndex++) {
                    Number[] row = coordinates.get(rowIndex);
                    s = new StringBuilder();
                    for (i = 0; i < this.columns.size() - (drawAttributes.isTableLabel() ? 1 : 0); i++) {
                        val = row[drawAttributes.isDrawIntersection() ? i : toColumnIndex[i]];
                        // A line stops at its row's first empty slot, so later columns are left
                        // out of that line; each value written is followed by a comma.
                        if (val == null) break;
                        s.append(val).append(",");
                    }
                    // The label goes after the last comma and is taken at the row index, so the
                    // labels list must be parallel to the coordinates.
                    if (drawAttributes.isTableLabel()) {
                        s.append(GraphManager.getInstance().getCurrentGraph().drawAttributes.labels.get(rowIndex));
                    }
                    out.write(s + "\n");
                }
            } catch (Exception e) {
                Util.reportError(e);
            }
        }
    }
    
    /**
     * Imports one or more CSV files as table graphs. The first file fills the current equation;
     * each further file gets a new equation inserted after the previous one, titled with the file
     * name in brackets. Any live file on the current graph is cleared first, and if its live
     * thread is still running, the import waits for it to stop.
     */
    public void importCoordinatesFx() {
        try {
            Graph graph = GraphManager.getInstance().getCurrentGraph();

            if (graph == null) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, TablePanel.NONE_SELECTED_ERROR);
                return;
            }

            if (!graph.drawAttributes.isGraph()) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING,
                        "Cannot import coordinates in this graph type." +
                                "\nPlease change the graph type to either 2D or 3D then try again.");
                return;
            }

            List<File> files = MainPanel.getInstance().showFileChooserMultiFx("csv", "Comma Separated Values");
            if (files == null) return;

            graph.drawAttributes.liveTableFile = null;
            if (graph.isLiveTableThreadRunning()) {
                // Polls once a second and shuts its own executor down once the live thread has
                // stopped, which ends awaitTermination early; the wait is capped at 30 seconds.
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleAtFixedRate(() -> {
                    if (!graph.isLiveTableThreadRunning()) {
                        scheduler.shutdown();
                    }
                }, 0, 1, TimeUnit.SECONDS);

                // On timeout the import goes ahead anyway.
                if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                    System.out.println("Timed out while waiting for live table.");
                }
            }

            ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
            int i = eqPanels.indexOf(GraphManager.getInstance().getCurrentEqPanel());
            EquationPanel newPanel = GraphManager.getInstance().getCurrentEqPanel();
            boolean isFirstFile = true;
            foundOverLimit = false;
            // After insertEquation, the panel at the next index of eqPanels takes the next file,
            // so i follows the position of newPanel.
            for (File file : files) {
                if (!isFirstFile) {
                    MainPanel.getInstance().insertEquation("", newPanel, false);
                    newPanel = eqPanels.get(++i);
                }
                newPanel.setEqText(1, '[' + file.getName() + ']');
                Graph newGraph = GraphManager.getInstance().get(newPanel);
                DrawAttributes drawAttributes = newGraph.drawAttributes;
                // Switched to table mode before openFileFx fills its coordinates.
                if (!drawAttributes.isTable()) {
                    drawAttributes.switchTableAttributes(true, false);
                }
                openFileFx(file, newGraph, false);
                // A refresh is requested once, after the first file, which fills the current
                // equation.
                if (isFirstFile) {
                    refresh();
                    isFirstFile = false;
                }
            }

            if (files.size() > 1 || GraphManager.getInstance().zoomAll(graph)) {
                MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
            } else {
                MainPanel.getInstance().draw(MainPanel.EVENT_KEY_PRESS);
            }
        } catch (Throwable e) {
            // Any failure, including errors thrown out of openFileFx, is reported here instead of
            // reaching the caller.
            Util.reportError(e);
        }
    }

    /**
     * Attaches a CSV file to the current graph as a live table: the graph is switched to table
     * mode, liveTableFile is set, and the file is read once now, after which a table refresh is
     * requested and the graph is redrawn.
     */
    public void importCoordinatesLiveFx() {
        try {
            Graph graph = GraphManager.getInstance().getCurrentGraph();

            if (graph == null) {
                Util.showMessageDialogFx(Alert.AlertType.WARNING, TablePanel.NONE_SELECTED_ERROR);
                return;
            }

            File file = MainPanel.getInstance().showFileChooserFx(false, "csv", "Comma Separated Values");

            if (file != null) {
                DrawAttributes drawAttributes = graph.drawAttributes;

                if (!drawAttributes.isTable()) {
                    drawAttributes.switchTableAttributes(true, false);
                }
                drawAttributes.liveTableFile = file;
                foundOverLimit = false;
                // Read with isLive false, so importGrids is reset and the Row/Grid choice is made
                // here as in a normal import.
                openFileFx(file, graph, false);
                TablePanel.getInstance().refresh();
                graph.draw();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.reportError(e);
        }
    }

    /**
     * Selects and scrolls to the row whose point lies nearest to (pX, pY, pZ). Squared distances
     * pick the same row as true distances; for example from (1, 1, 0), rows at (0, 0, 0) and (2,
     * 1, 0) score 2 and 1, so the second row wins. Rows missing x or y, or z in 3D, are skipped,
     * and on a tie the earlier row is kept.
     */
    public void selectRowFx(Number pX, Number pY, Number pZ) {
        boolean is3D = GraphManager.getInstance().getCurrentGraph().drawAttributes.is3D();
        MathLib<Number> math = Evaluator.getInstance().getMath();
        if (!is3D && math.compare(pZ, math.zero()) == 0) return;

        int resultRow = -1;
        double distance = Double.MAX_VALUE;
        ArrayList<Number[]> coordinates = getCoordinates();
        for (int i = 0; i < coordinates.size(); i++) {
            Number x, y, z;
            if (GraphManager.getInstance().getCurrentGraph().drawAttributes.isDrawIntersection()) { // intersect
                x = coordinates.get(i)[0];
                y = coordinates.get(i)[1];
                z = coordinates.get(i)[2];
            } else { // cartesian
                x = coordinates.get(i)[5];
                y = coordinates.get(i)[6];
                z = coordinates.get(i)[7];
            }

            if (x == null || y == null || (is3D && z == null)) continue;

            Number two = math.createNumber(2.0);
            Number dx = math.pow(math.subtract(x, pX), two);
            Number dy = math.pow(math.subtract(y, pY), two);
            Number dz = math.pow(math.subtract(z, pZ), two);
            double distance_i = dx.doubleValue() + dy.doubleValue() + dz.doubleValue();
            if (distance_i < distance) {
                distance = distance_i;
                resultRow = i;
            }
        }

        if (resultRow != -1) {
            MainPanel.getInstance().getTable().getSelectionModel().clearAndSelect(resultRow);
            MainPanel.getInstance().getTable().scrollTo(resultRow);
            MainPanel.getInstance().getTable().requestFocus();
        }
    }

    /**
     * Shows a view row's point in the result area and, in 3D, moves the trace sphere to it.
     * Full-width rows hold cartesian values in slots 5 to 7 and 3-slot intersection rows in 0 to
     * 2; the label slot is left out of the length test. When a needed value is missing, the text
     * is cleared and the sphere is hidden for non-table graphs and 3D point tables.
     */
    public void rowSelectedFx(Object[] row) { // display the point and coordinates result
        if (row == null) return;

        try {
            Number x, y;
            Number z = null;
            DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
            int n = drawAttributes.isTableLabel() ? row.length - 1 : row.length;
            if (n > 3) {
                x = (Number) row[5];
                y = (Number) row[6];
                if (drawAttributes.is3D()) z = (Number) row[7];
            } else {
                x = (Number) row[0];
                y = (Number) row[1];
                if (drawAttributes.is3D()) z = (Number) row[2];
            }

            boolean is2D = drawAttributes.is2D();

            TextArea resultTextArea = MainPanel.getInstance().getResultTextArea();
            if (x == null || y == null || (z == null && !is2D)) {
                if (!drawAttributes.isTable() || (drawAttributes.isDrawPoints() && !is2D)) {
                    Axis3D.instance.setTraceSphereVisible(false);
                }
                resultTextArea.setText("");
            }
            else {
                Axis axis = is2D ? Axis2D.instance : Axis3D.instance;
                AxisAttributes axisAttributes = axis.getAxisAttributes();
                // Values are converted to axis coordinates for the sphere position, while
                // displayCoordinatesResult receives the raw values.
                Point3D p = new Point3D(
                        axisAttributes.toAxisCoordinate(0, x).doubleValue(),
                        axisAttributes.toAxisCoordinate(1, y).doubleValue(),
                        is2D ? 0 : axisAttributes.toAxisCoordinate(2, z).doubleValue());

                // draw sphere:
                boolean isSphereSelected = !drawAttributes.isDrawSurface() && !drawAttributes.isDrawPlanes();
                // The sphere is drawn as selected unless the graph draws surfaces or planes.
                if (!is2D) {
                    Axis3D.instance.drawTraceSphere(isSphereSelected, p);
                }
                MainPanel.getInstance().displayCoordinatesResult(x, y, ((is2D) ? null : z));
            }
        } catch (Exception err) {
            // Errors are printed and otherwise ignored, so the earlier display stays as it was.
            err.printStackTrace();
        }
    }

    /**
     * Appends a row to the model list, the table items and, for label tables, the labels list, so
     * all three keep the same length; newRow must have at least 9 slots.
     */
    private void addNewRowFx(Number[] newRow) {
        getCoordinates().add(newRow);
        Object[] viewRow = new Object[10];
        System.arraycopy(newRow, 0, viewRow, 0, 9);
        MainPanel.getInstance().getTable().getItems().add(viewRow);
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph.drawAttributes.isTableLabel()) {
            currentGraph.drawAttributes.labels.add("");
        }
    }
    
    /**
     * Same as the one-argument form, but inserts at index row in all three lists, which must lie
     * between 0 and their size.
     */
    private void addNewRowFx(int row, Number[] newRow) {
        getCoordinates().add(row, newRow);
        Object[] viewRow = new Object[10];
        System.arraycopy(newRow, 0, viewRow, 0, 9);
        MainPanel.getInstance().getTable().getItems().add(row, viewRow);
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph.drawAttributes.isTableLabel()) {
            currentGraph.drawAttributes.labels.add(row, "");
        }
    }
    
    /**
     * Removes index row from the model list and the table items; a label is removed only when the
     * labels list has an entry at that index.
     */
    private void removeRowFx(int row) {
        getCoordinates().remove(row);
        MainPanel.getInstance().getTable().getItems().remove(row);
        ArrayList<String> labels = GraphManager.getInstance().getCurrentGraph().drawAttributes.labels;
        if (labels != null && row < labels.size()) {
            labels.remove(row);
        }
    }
}
