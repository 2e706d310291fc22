// Stand-in for SmartTable's IDrawFormat: draws a cell itself instead of its text.
package com.bin.david.form.data.format.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bin.david.form.data.CellInfo;

public interface IDrawFormat<T> {
    int getWidth();

    int getHeight();

    void draw(Canvas canvas, Rect cell, CellInfo<T> info, Paint paint);
}
