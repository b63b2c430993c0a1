/*
 * Draws each graph series of a 2D chart with its own line style instead of the area chart's
 * default look. For each series, layoutPlotChildren looks up the series' DrawAttributes and
 * rebuilds the line path from the data's display positions. It then colours the line and, for an
 * inequality, fills the region between the curve and an axis edge. After all series, the axes are
 * hidden unless centred and Axis2D.draw is called.
 */
package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.NamedArg;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

import soltevan.grapher.util.Util3D;

public class MyAreaChart<X,Y> extends AreaChart<X, Y> {
    public MyAreaChart(@NamedArg("xAxis") javafx.scene.chart.Axis<X> xAxis, @NamedArg("yAxis") javafx.scene.chart.Axis<Y> yAxis) {
        super(xAxis, yAxis);
        // A width change redraws the 2D background to match the new size.
        widthProperty().addListener((observable, oldValue, newValue) -> Axis2D.instance.drawBackground());
    }

    @Override
    protected void layoutPlotChildren() {
        System.out.println("Axis2D.draw");
        // we have to layout pos and path for each series, in order
        for (XYChart.Series<X,Y> series : getData()) {
            // Each series needs an entry in seriesToGraphMap; its attributes control everything
            // drawn below.
            DrawAttributes drawAttributes = GraphManager.getInstance().seriesToGraphMap.get(series);
            Group node = (Group) series.getNode();
            ObservableList<Node> children = node.getChildren();
            // AreaChart builds each series node as a Group holding the fill path first and the
            // line path second.
            Path linePath = (Path) children.get(1);
            Path fillPath = (Path) children.get(0);
            ObservableList<PathElement> lineElements = linePath.getElements();
            ObservableList<PathElement> fillElements = fillPath.getElements();
            // Both paths are rebuilt from scratch on every layout pass.
            lineElements.clear();
            fillElements.clear();
            if (!drawAttributes.enabled) {
                // A disabled series loses its data and draws nothing.
                series.getData().clear();
                continue;
            }

            boolean inequality = drawAttributes.equalType != DrawAttributes.EqualType.EqualTo;

            // Axes used to calculate the display position for each data item
            javafx.scene.chart.Axis<X> axisX = getXAxis();
            javafx.scene.chart.Axis<Y> axisY = getYAxis();

            // Setup an array list to store current path elements
            List<PathElement> path = new ArrayList<>(getData().size());

            double firstX = 0;
            double firstY = 0;
            // Point mode only places symbols and leaves path empty, so no line or fill is drawn.
            // Each symbol is a square of side 2 + thickness centred on its point; thickness 3
            // gives a 5-pixel box whose corner is 2.5 pixels left of and above the point.
            if (drawAttributes.isDrawPoints()) {
                for (XYChart.Data<X, Y> item : series.getData()) {
                    double x = axisX.getDisplayPosition(item.getXValue());
                    double y = axisY.getDisplayPosition(axisY.toRealValue(axisY.toNumericValue(item.getYValue())));
                    double w = 2 + drawAttributes.thickness;
                    Node symbol = item.getNode();
                    symbol.resizeRelocate(x - w / 2, y - w / 2, w, w);
                    symbol.setVisible(drawAttributes.isDrawPoints());
                }
            } else {
                // For an equality the data holds pairs, each pair one segment (MoveTo, then
                // LineTo), so the loop steps by 2 and needs an even item count; for an inequality
                // consecutive items form one connected line and the loop steps by 1.
                for (int i = 0; i < series.getData().size(); i += inequality ? 1 : 2) {
                    XYChart.Data<X, Y> p1 = series.getData().get(i);
                    double x1 = axisX.getDisplayPosition(p1.getXValue());
                    double y1 = axisY.getDisplayPosition(axisY.toRealValue(axisY.toNumericValue(p1.getYValue())));
                    if (i == 0) {
                        firstX = x1;
                        firstY = y1;
                    }
                    if (inequality) {
                        path.add(new LineTo(x1, y1));
                    } else {
                        // add move to
                        XYChart.Data<X, Y> p2 = series.getData().get(i + 1);
                        double x2 = axisX.getDisplayPosition(p2.getXValue());
                        double y2 = axisY.getDisplayPosition(axisY.toRealValue(axisY.toNumericValue(p2.getYValue())));
                        path.add(new MoveTo(x1, y1));
                        path.add(new LineTo(x2, y2));
                    }
                }
            }
            if (! path.isEmpty()) {
                // This leading MoveTo is needed because an inequality path holds only LineTo
                // elements.
                lineElements.add(new MoveTo(firstX, firstY));
                lineElements.addAll(path);

                // The default series style classes are removed so stylesheet rules for them do not
                // override the stroke and fill set here.
                linePath.getStyleClass().clear();
                final Color color = drawAttributes.getColorFrom(true);
                if (drawAttributes.isColorSingle()) {
                    linePath.setStroke(color);
                } else {
                    // Two-colour graphs use a CSS linear gradient, running to the right for the X
                    // direction and to the top otherwise.
                    linePath.setStyle("-fx-stroke: linear-gradient(to " +
                            (drawAttributes.colorDirection == DrawAttributes.ColorDirection.X ? "right" : "top") + ","
                            + Util3D.toColorCss(color) + "," + Util3D.toColorCss(drawAttributes.getColorTo(true)) + ")");
                }
                linePath.setStrokeWidth(drawAttributes.thickness);

                fillPath.getStyleClass().clear();
                // The fill reuses the start colour at half opacity.
                fillPath.setFill(new Color(color.getRed(), color.getGreen(), color.getBlue(), 0.5));

                // The fill polygon closes along an axis edge, taken from the axis from values for
                // LessThan and from the to values otherwise. With equalVariableIndex 0 a vertical
                // line at that x edge joins the first and last point heights; otherwise a
                // horizontal line at that y edge joins the first and last x positions. A LessThan
                // inequality in y thus shades between the curve and the y value from[1].
                if (inequality) {
                    AxisAttributes axisAttributes = Axis2D.instance.getAxisAttributes();
                    boolean lessThan = drawAttributes.equalType == DrawAttributes.EqualType.LessThan;
                    double axisEndX = lessThan ? axisAttributes.from[0].doubleValue() : axisAttributes.to[0].doubleValue();
                    double axisEndY = lessThan ? axisAttributes.from[1].doubleValue() : axisAttributes.to[1].doubleValue();
                    double xEnd = axisX.getDisplayPosition(axisX.toRealValue(axisEndX));
                    double yEnd = axisY.getDisplayPosition(axisY.toRealValue(axisEndY));
                    boolean isX = drawAttributes.equalVariableIndex == 0;
                    double x1 = isX ? xEnd : firstX;
                    double y1 = isX ? firstY : yEnd;
                    // The cast holds because an inequality path contains only LineTo elements.
                    LineTo last = (LineTo) path.get(path.size() - 1);
                    double x2 = isX ? xEnd : last.getX();
                    double y2 = isX ? last.getY() : yEnd;
                    fillElements.add(new MoveTo(x1, y1));
                    fillElements.addAll(path);
                    fillElements.add(new LineTo(x2, y2));
                    fillElements.add(new ClosePath());
                }
            }
        }

        // hide axes unless centered
        if (!Axis2D.instance.getAxisAttributes().centerAxis) {
            getXAxis().setVisible(false);
            getYAxis().setVisible(false);
        }

        // Runs on every layout pass, after all series paths are rebuilt.
        Axis2D.instance.draw();
    }
}
