// Stand-in for SmartTable's SmartTable view: draws a titled table of rows and hands a tapped cell to its column's listener.
package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.data.CellInfo;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.bg.BaseCellBackgroundFormat;
import com.bin.david.form.data.format.draw.IDrawFormat;
import com.bin.david.form.data.table.TableData;
import com.bin.david.form.listener.OnColumnItemClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SmartTable<T> extends View {
    private final TableConfig config = new TableConfig();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cellPaint = new Paint();
    private final int rowHeight;
    private final int padding;
    private final int touchSlop;
    private TableData<T> tableData;
    private Class<?> rowClass;
    private int[] widths = new int[0];
    private int tableWidth;
    private int tableHeight;
    private int cellHeight;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public SmartTable(Context context) {
        this(context, null);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        paint.setTextSize(14 * dm.scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        rowHeight = (int) (36 * dm.density);
        padding = (int) (10 * dm.density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public TableConfig getConfig() {
        return config;
    }

    public TableData<T> getTableData() {
        return tableData;
    }

    public void setTableData(TableData<T> tableData) {
        this.tableData = tableData;
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    /**
     * A new table of these rows: named by the row class's @SmartTable, one column per @SmartColumn
     * field in id order. An empty list keeps the columns of the last row class seen.
     */
    public void setData(List<T> data) {
        if (!data.isEmpty()) rowClass = data.get(0).getClass();
        String name = "";
        List<Column> columns = new ArrayList<>();
        if (rowClass != null) {
            com.bin.david.form.annotation.SmartTable table =
                    rowClass.getAnnotation(com.bin.david.form.annotation.SmartTable.class);
            name = table != null ? table.name() : rowClass.getSimpleName();
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = rowClass; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(SmartColumn.class)) fields.add(f);
                }
            }
            Collections.sort(fields, (a, b) -> Integer.compare(
                    a.getAnnotation(SmartColumn.class).id(), b.getAnnotation(SmartColumn.class).id()));
            for (Field f : fields) {
                columns.add(new Column(f.getAnnotation(SmartColumn.class).name(), f.getName()));
            }
        }
        setTableData(new TableData<>(name, data, columns));
    }

    private CellInfo cellInfo(Column column, int row, int col) {
        CellInfo info = new CellInfo();
        info.data = column.getData(tableData.getT().get(row));
        info.row = row;
        info.col = col;
        info.column = column;
        info.value = column.format(info.data);
        return info;
    }

    /** Column widths fit their header and every cell; rows are one fixed height (taller for drawn cells). */
    private void measureTable() {
        List<Column> columns = tableData == null ? Collections.emptyList() : tableData.getColumns();
        int rows = tableData == null ? 0 : tableData.getT().size();
        widths = new int[columns.size()];
        cellHeight = rowHeight;
        tableWidth = 0;
        for (int j = 0; j < columns.size(); j++) {
            Column column = columns.get(j);
            float w = paint.measureText(column.getColumnName());
            IDrawFormat draw = column.getDrawFormat();
            if (draw != null) {
                w = Math.max(w, draw.getWidth());
                cellHeight = Math.max(cellHeight, draw.getHeight() + padding);
            } else {
                for (int i = 0; i < rows; i++) w = Math.max(w, paint.measureText(cellInfo(column, i, j).value));
            }
            widths[j] = (int) w + 2 * padding;
            tableWidth += widths[j];
        }
        if (tableData != null) {
            tableWidth = Math.max(tableWidth, (int) paint.measureText(tableData.getTableName()) + 2 * padding);
        }
        tableHeight = tableData == null ? 0 : rowHeight * 2 + cellHeight * rows;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureTable();
        setMeasuredDimension(resolveSize(tableWidth, widthMeasureSpec), resolveSize(tableHeight, heightMeasureSpec));
    }

    private void drawCell(Canvas canvas, Rect cell, int background, String text) {
        if (background != Color.TRANSPARENT) {
            cellPaint.setStyle(Paint.Style.FILL);
            cellPaint.setColor(background);
            canvas.drawRect(cell, cellPaint);
        }
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setColor(Color.LTGRAY);
        canvas.drawRect(cell, cellPaint);
        if (text != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(text, cell.centerX(), cell.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    // Draws only a title row, a header row and the cells, and reads nothing from the config but
    // the content cell background. The library's SmartTable also applies its TableConfig's other
    // settings, such as the row and column sequence headers.
    @Override
    protected void onDraw(Canvas canvas) {
        if (tableData == null) return;
        measureTable();
        List<Column> columns = tableData.getColumns();
        int rows = tableData.getT().size();
        BaseCellBackgroundFormat background = config.getContentCellBackgroundFormat();
        Rect cell = new Rect(0, 0, tableWidth, rowHeight);
        drawCell(canvas, cell, Color.TRANSPARENT, tableData.getTableName());
        int x = 0;
        for (int j = 0; j < columns.size(); j++) {
            Column column = columns.get(j);
            cell.set(x, rowHeight, x + widths[j], rowHeight * 2);
            drawCell(canvas, cell, 0xFFEEEEEE, column.getColumnName());
            for (int i = 0; i < rows; i++) {
                int top = rowHeight * 2 + cellHeight * i;
                cell.set(x, top, x + widths[j], top + cellHeight);
                CellInfo info = cellInfo(column, i, j);
                IDrawFormat draw = column.getDrawFormat();
                drawCell(canvas, cell, background == null ? Color.TRANSPARENT : background.getBackGroundColor(info),
                        draw == null ? info.value : null);
                if (draw != null) draw.draw(canvas, cell, info, paint);
            }
            x += widths[j];
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /** A drag scrolls a table larger than the view; a tap goes to the tapped cell's column. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollTo(clamp(getScrollX() + (int) (lastX - event.getX()), tableWidth - getWidth()),
                            clamp(getScrollY() + (int) (lastY - event.getY()), tableHeight - getHeight()));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    tap(event.getX() + getScrollX(), event.getY() + getScrollY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y) {
        if (tableData == null || y < rowHeight * 2) return;
        measureTable();
        int row = (int) ((y - rowHeight * 2) / cellHeight);
        if (row >= tableData.getT().size()) return;
        int right = 0;
        for (int j = 0; j < widths.length; j++) {
            right += widths[j];
            if (x < right) {
                Column column = tableData.getColumns().get(j);
                OnColumnItemClickListener listener = column.getOnColumnItemClickListener();
                if (listener != null) {
                    CellInfo info = cellInfo(column, row, j);
                    listener.onClick(column, info.value, info.data, row);
                }
                return;
            }
        }
    }
}
