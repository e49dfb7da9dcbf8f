// Stand-in for patternlockview's PatternLockView: a working 3x3 pattern grid.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

// Each cell is a third of the content area; a touch within the middle 60% of a cell selects its
// dot. Skipped middle dots on a straight line are filled in.
public class PatternLockView extends View {
    /** The view modes. */
    public @interface PatternViewMode {
        /**
         * Only two modes are defined here; the library also has AUTO_DRAW, with the value 1, for
         * patterns drawn by code.
         */
        int CORRECT = 0;
        int WRONG = 2;
    }

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode;
    private boolean inProgress;
    private float touchX, touchY;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        viewMode = PatternViewMode.CORRECT;
        invalidate();
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    private float cellW() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellH() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellW();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellH();
    }

    private void detect(float x, float y) {
        int column = (int) Math.floor((x - getPaddingLeft()) / cellW());
        int row = (int) Math.floor((y - getPaddingTop()) / cellH());
        if (row < 0 || row > 2 || column < 0 || column > 2
                || Math.abs(x - centerX(column)) > 0.3f * cellW()
                || Math.abs(y - centerY(row)) > 0.3f * cellH()) {
            return;
        }
        Dot dot = Dot.of(row, column);
        if (pattern.contains(dot)) return;
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            int dRow = row - last.row, dColumn = column - last.column;
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                Dot middle = Dot.of(last.row + dRow / 2, last.column + dColumn / 2);
                if (!pattern.contains(middle)) add(middle);
            }
        }
        add(dot);
    }

    private void add(Dot dot) {
        if (pattern.isEmpty()) {
            inProgress = true;
            viewMode = PatternViewMode.CORRECT;
            for (PatternLockViewListener l : listeners) l.onStarted();
        }
        pattern.add(dot);
        for (PatternLockViewListener l : listeners) l.onProgress(new ArrayList<>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                detect(touchX, touchY);
                if (pattern.isEmpty()) {
                    for (PatternLockViewListener l : listeners) l.onCleared();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detect(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detect(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener l : listeners) l.onComplete(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                for (PatternLockViewListener l : listeners) l.onCleared();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cellW(), cellH()) * 0.1f;
        int active = viewMode == PatternViewMode.WRONG ? Color.rgb(0xF4, 0x43, 0x36) : Color.rgb(0x4C, 0xAF, 0x50);
        paint.setColor(active);
        paint.setStrokeWidth(radius * 0.6f);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
        if (inProgress && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean selected = pattern.contains(Dot.of(row, column));
                paint.setColor(selected ? active : Color.WHITE);
                canvas.drawCircle(centerX(column), centerY(row), selected ? radius * 1.5f : radius, paint);
            }
        }
    }

    /** One dot of the grid. */
    public static final class Dot {
        /**
         * The grid is fixed at 3 by 3 here, while the library sizes it from a dot count that can
         * be configured.
         */
        private static final Dot[][] DOTS = new Dot[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) DOTS[row][column] = new Dot(row, column);
            }
        }

        final int row, column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * This is package-private and has no range check, so a row or column outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException; the library's Dot.of is public and rejects such values
         * with IllegalArgumentException.
         */
        static Dot of(int row, int column) {
            return DOTS[row][column];
        }

        public int getId() {
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return String.valueOf(getId());
        }
    }
}
