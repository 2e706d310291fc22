// Stand-in for SmartTable's CellInfo: one cell handed to the cell formats.
package com.bin.david.form.data;

import com.bin.david.form.data.column.Column;

public class CellInfo<T> {
    /** The cell's raw field value. */
    public T data;
    public int row;
    public int col;
    public Column<T> column;
    /** The cell's shown text. */
    public String value;
}
