/*
 * Holds the selection, arguments and order passed to the log table's query.
 */
package com.dorbefen.locationmanager.data;

/**
 * A selection of log records.
 */
public class SQLQuery {
    /**
     * A null selection and null arguments select every row.
     */
    public final String selection;
    public final String[] selectionArgs;
    public final String orderBy;

    private SQLQuery(String selection, String[] selectionArgs, String orderBy) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
    }

    /**
     * All records, oldest first.
     */
    public static SQLQuery create() {
        // Ids are autoincremented, so id order is insertion order.
        return new SQLQuery(null, null, "id ASC");
    }
}
