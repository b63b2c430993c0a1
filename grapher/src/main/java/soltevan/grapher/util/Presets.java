/*
 * Keeps the custom-colour lists of every registered ColorPicker identical, stored as one
 * space-separated preference string. addColorPicker seeds a picker's list from that string and
 * listens to it. Any change is copied into every other registered list and written back.
 */
package soltevan.grapher.util;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

/** The custom colours of DrawSetup's colour pickers, one list for all, kept in preferences. */
public class Presets {
    private static final Presets instance = new Presets();
    private static final String KEY = "custom-colors";

    private final Preferences pref = Preferences.userNodeForPackage(Presets.class);
    private final List<ObservableList<Color>> lists = new ArrayList<>();

    public static Presets getInstance() {
        return instance;
    }

    public void addColorPicker(ColorPicker picker) {
        ObservableList<Color> colors = picker.getCustomColors();
        for (String web : pref.get(KEY, "").split(" ")) {
            if (!web.isEmpty()) {
                colors.add(Color.web(web));
            }
        }
        lists.add(colors);
        colors.addListener((ListChangeListener<Color>) change -> setColors(new ArrayList<>(colors)));
    }

    private void setColors(List<Color> colors) {
        for (ObservableList<Color> list : lists) {
            // Lists that already match are skipped; otherwise setAll would fire their listeners
            // again and the fan-out would never end.
            if (!list.equals(colors)) {
                list.setAll(colors);
            }
        }
        pref.put(KEY, String.join(" ", colors.stream().map(Color::toString).toList()));
    }

    public void clearColors() {
        setColors(List.of());
        // setColors has just stored an empty joined string; removing the key afterwards leaves no
        // entry at all.
        pref.remove(KEY);
    }
}
