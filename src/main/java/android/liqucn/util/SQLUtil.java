/*
 * Builds SQL strings: a selection that matches each given column to a bound argument, and a
 * create-table statement.
 */
package android.liqucn.util;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL语句工具类
 */
public final class SQLUtil {

    private SQLUtil() {
        //no instance
    }

    /**
     * Equality on every column, e.g. {"a", "b"} gives "a=? AND b=?".
     */
    public static String getSelectionAnd(String[] columns) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives "", and a null array throws.
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(columns[i]).append("=?");
        }
        return sb.toString();
    }

    /**
     * columns is the column list without brackets. An existing table is left as it is.
     */
    public static void createTable(SQLiteDatabase db, String name, String columns) {
        // Because of IF NOT EXISTS, a changed column list has no effect on a table that already
        // exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" + columns + ")");
    }

}
