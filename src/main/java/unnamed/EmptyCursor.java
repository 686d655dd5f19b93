/*
 * Gives callers a non-null cursor whose getCount is 0 and whose first moveToNext returns false.
 */
package unnamed;

import android.database.MatrixCursor;

/**
 * A cursor with no columns and no rows, returned where a query could not run.
 */
public class EmptyCursor extends MatrixCursor {
    public EmptyCursor() {
        super(new String[0]);
    }
}
