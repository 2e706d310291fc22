// Stand-in for LoopView (com.weigan.loopview): a wheel list; a drag or a tap moves the selection and tells the listener.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags move the wheel with no fling and stop at the first and last item, whereas weigan's
 * LoopView loops around by default and keeps scrolling with inertia after a fling.
 */
public class LoopView extends View {
    /** Items shown at once: the selected one in the middle, two above and two below. */
    private static final int VISIBLE = 5;

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private final int touchSlop;
    private List<String> items = new ArrayList<>();
    private int selectedItem;
    private float offset;
    private float downY, lastY;
    private boolean dragging;
    private Typeface typeface = Typeface.DEFAULT;
    private int dividerColor = Color.LTGRAY;
    private OnItemSelectedListener listener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size and item height are fixed here, whereas LoopView lets callers set the text
        // size and the number of visible items.
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (36 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** New items; the selection goes back to the first. */
    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selectedItem = 0;
        offset = 0;
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        invalidate();
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getHeight() / 2f;
        paint.setColor(dividerColor);
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, paint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, paint);
        paint.setTypeface(typeface);
        int first = (int) Math.floor(offset / itemHeight);
        for (int i = first - VISIBLE / 2 - 1; i <= first + VISIBLE / 2 + 1; i++) {
            int index = selectedItem + i;
            if (index < 0 || index >= items.size()) continue;
            float y = center + i * itemHeight - offset;
            paint.setColor(Math.abs(y - center) < itemHeight / 2f ? Color.BLACK : Color.GRAY);
            canvas.drawText(items.get(index), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    // Clamped so the wheel stops at the first and the last item.
                    offset = Math.max(-selectedItem * itemHeight,
                            Math.min(offset + lastY - event.getY(), (items.size() - 1 - selectedItem) * itemHeight));
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag settles on the item nearest the middle; a tap selects the tapped item.
                float moved = dragging ? offset : event.getY() - getHeight() / 2f;
                // The wheel jumps straight to the chosen item, whereas LoopView scrolls there
                // smoothly.
                select(selectedItem + Math.round(moved / itemHeight));
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void select(int index) {
        offset = 0;
        invalidate();
        if (items.isEmpty()) return;
        index = Math.max(0, Math.min(index, items.size() - 1));
        if (index == selectedItem) return;
        selectedItem = index;
        if (listener != null) listener.onItemSelected(index);
    }
}
