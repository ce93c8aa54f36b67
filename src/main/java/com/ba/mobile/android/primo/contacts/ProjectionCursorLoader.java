/*
 * Runs the CursorLoader query in the background, then copies its rows into an in-memory
 * MatrixCursor laid out on the given projection. Every value is read as a string, and rows whose
 * first value is null are dropped. The real cursor is closed after the copy, so callers only ever
 * get the copy.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * ProjectionCursorLoader copies the loaded rows into a MatrixCursor with the given projection,
 * leaving out every row whose first column value is null.
 */
public class ProjectionCursorLoader extends CursorLoader {

    private String[] projection ;

    public ProjectionCursorLoader(
            Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
            throws Throwable {

        super(context, uri, projection, selection, selectionArgs, sortOrder);
        // The null check runs after the super constructor; a null projection ends construction
        // with a Throwable, so loadRows can always size the MatrixCursor and each row from it.
        if (projection != null) {
            this.projection = projection;
        } else {
            throw new Throwable("Projection can not be null!!!");
        }

    }

    @Override
    protected Cursor onLoadInBackground() {
        return loadRows();
    }

    protected Cursor loadRows() {
        Cursor realCursor = super.onLoadInBackground();
        MatrixCursor projectionDataCursor = new MatrixCursor(projection);
        if (realCursor != null) {
            int position = 0;
            while (realCursor.moveToNext()) {
                realCursor.moveToPosition(position);
                Object[] dataRow = new Object[projection.length];
                //initialize new data row
                for (int i = 0; i < dataRow.length; i++) {
                    // Column i of the query fills column i of the projection, and every value
                    // arrives as a string, so numeric columns come out as text in the copy.
                    String colVal = realCursor.getString(i);
                    dataRow[i] = colVal;
                }
                // rows whose first column is null are skipped
                if (dataRow[0] != null)
                    projectionDataCursor.addRow(dataRow);
                position++;
            }
            // When the query returns no cursor, the result is an empty MatrixCursor that still has
            // the projection's columns.
            realCursor.close();
        }
        return projectionDataCursor;
    }

}
