// Stand-in for SmartTable's BaseCellBackgroundFormat: picks each content cell's background colour.
package com.bin.david.form.data.format.bg;

public abstract class BaseCellBackgroundFormat<T> {
    /** Color.TRANSPARENT (0) leaves the cell unpainted. */
    public abstract int getBackGroundColor(T t);
}
