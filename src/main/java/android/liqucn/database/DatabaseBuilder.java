package android.liqucn.database;

import android.database.Cursor;

/**
 * 将游标的当前行转换为对象。
 */
public interface DatabaseBuilder<T> {

    /**
     * Reads the row the cursor stands on. The cursor is not moved.
     */
    T build(Cursor cursor);

}
