// Stand-in for SmartTable's BitmapDrawFormat: draws the bitmap a subclass gives for a cell, width x height px.
package com.bin.david.form.data.format.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bin.david.form.data.CellInfo;

public abstract class BitmapDrawFormat<T> implements IDrawFormat<T> {
    private final int width;
    private final int height;

    public BitmapDrawFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The bitmap for the cell, or null to leave it empty for now. */
    public abstract Bitmap getBitmap(T t, String value, int position);

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas, Rect cell, CellInfo<T> info, Paint paint) {
        Bitmap bitmap = getBitmap(info.data, info.value, info.row);
        if (bitmap == null) return;
        int left = cell.centerX() - width / 2;
        int top = cell.centerY() - height / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height), paint);
    }
}
