// Stand-in for SmartTable's OnColumnItemClickListener: a tapped cell of a column.
package com.bin.david.form.listener;

import com.bin.david.form.data.column.Column;

public interface OnColumnItemClickListener<T> {
    /** value is the cell's shown (formatted) text, t its raw field value, position its row. */
    void onClick(Column<T> column, String value, T t, int position);
}
