/*
 * Sets its own layout height to the item count times the first visible row's height plus one
 * pixel. The height is recalculated during onDraw only when the count changes, and it is 0 when no
 * rows are shown.
 */
package com.melmelio.core.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class DynamicListView extends ListView {
    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ViewGroup.LayoutParams params;
    private int prevCount = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.getCount() != prevCount) {
            // For example, 5 items with 48-pixel rows give a height of 5 × 49 = 245.
            final int itemsHeight = getChildCount() > 0 ? this.getChildAt(0).getHeight() + 1 : 0;
            prevCount = this.getCount();
            params = getLayoutParams();
            params.height = this.getCount() * itemsHeight;
            setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
