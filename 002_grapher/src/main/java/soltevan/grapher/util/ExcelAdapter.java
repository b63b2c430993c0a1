package soltevan.grapher.util;

/**
 * Copy and paste of table cells as tab-separated text. STUB: the table issue fills it.
 */
public class ExcelAdapter {
    public static boolean isPasting = false;
}
