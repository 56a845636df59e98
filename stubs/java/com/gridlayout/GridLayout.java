/*
 * Stand-in for the com.gridlayout GridLayout backport (not served by any registry). It hands the
 * layout work on to the platform's android.widget.GridLayout, which it wraps: it cannot extend it,
 * because its own Spec and spec(...) would clash with the platform's.
 */
package com.gridlayout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class GridLayout extends FrameLayout {

    public static final int HORIZONTAL = android.widget.GridLayout.HORIZONTAL;
    public static final int UNDEFINED = android.widget.GridLayout.UNDEFINED;
    public static final int ALIGN_BOUNDS = android.widget.GridLayout.ALIGN_BOUNDS;
    public static final android.widget.GridLayout.Alignment BASELINE = android.widget.GridLayout.BASELINE;
    public static final android.widget.GridLayout.Alignment LEFT = android.widget.GridLayout.LEFT;
    public static final android.widget.GridLayout.Alignment RIGHT = android.widget.GridLayout.RIGHT;

    private final android.widget.GridLayout grid;

    public GridLayout(Context context) {
        super(context);
        grid = new android.widget.GridLayout(context);
        super.addView(grid, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public static Spec spec(int start, int size) {
        return new Spec(android.widget.GridLayout.spec(start, size));
    }

    public static Spec spec(int start, int size, android.widget.GridLayout.Alignment alignment) {
        return new Spec(android.widget.GridLayout.spec(start, size, alignment));
    }

    public void setOrientation(int orientation) {
        grid.setOrientation(orientation);
    }

    public void setColumnCount(int columnCount) {
        grid.setColumnCount(columnCount);
    }

    public void setAlignmentMode(int alignmentMode) {
        grid.setAlignmentMode(alignmentMode);
    }

    /**
     * Adds the child to the wrapped grid, in the next free cell or where its LayoutParams say.
     */
    @Override
    public void addView(View child) {
        // Only this one-argument addView reaches the grid. addView with LayoutParams or an index
        // goes to the FrameLayout itself, unlike the real GridLayout, where every overload places
        // the child in the grid.
        grid.addView(child);
    }

    public static class Spec {
        final android.widget.GridLayout.Spec spec;

        Spec(android.widget.GridLayout.Spec spec) {
            this.spec = spec;
        }
    }

    public static class LayoutParams extends android.widget.GridLayout.LayoutParams {
        public LayoutParams(Spec rowSpec, Spec columnSpec) {
            super(rowSpec.spec, columnSpec.spec);
        }
    }
}
