package com.melmelio.smart.control.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.smart.control.R;

/**
 * Page indicator: one dot per page of a view pager, the current page drawn in the theme's accent
 * colour and the others in the same colour at 40 % opacity. The selection slides between dots
 * while the user swipes, and the strip resizes itself when pages are added.
 */
public class PagerCircleStrip extends View {

    private static final int RADIUS = 4;  // dp
    private static final int SPACING = 8; // dp, between two dots

    private float mRadius;
    private float mSpacing;
    private Paint mPaint;
    private Paint mSelectedPaint;

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private int mPosition;
    private float mPositionOffset;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The width depends on the page count.
            requestLayout();
            invalidate();
        }
    };

    /**
     * The pager also reports a scroll for setCurrentItem without animation, so scrolls alone keep
     * the selection in step.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mPosition = position;
            mPositionOffset = positionOffset;
            invalidate();
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            setAdapter(newAdapter);
        }
    };

    public PagerCircleStrip(Context context) {
        super(context);

        init(context);
    }

    public PagerCircleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PagerCircleStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    protected void init(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        mRadius = RADIUS * density;
        mSpacing = SPACING * density;

        // Falls back to white when the theme gives no accent colour.
        int color = Color.WHITE;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }

        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(color);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setAlpha(0x66);
    }

    /**
     * Follows the pager's pages, its current item and any later adapter. Calling it again with
     * another pager leaves the first one.
     */
    public void setupWithViewPager(CustomViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mPageListener);
        mViewPager.addOnAdapterChangeListener(mAdapterListener);
        mPosition = mViewPager.getCurrentItem();
        mPositionOffset = 0;
        setAdapter(mViewPager.getAdapter());
    }

    private void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content is just wide enough for the dots: 3 pages at 4 dp and 8 dp spacing make
        // 3 * 8 + 2 * 8 = 40 dp, plus padding.
        int count = getCount();
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mSpacing);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getCount();
        if (count == 0) {
            return;
        }

        // The dots are centred in the view, whatever size the layout gives it.
        float step = 2 * mRadius + mSpacing;
        float contentWidth = count * 2 * mRadius + (count - 1) * mSpacing;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + mRadius + i * step, cy, mRadius, mPaint);
        }

        // Halfway through a swipe from page 1 to 2, the selected dot sits between both.
        float position = Math.min(mPosition + mPositionOffset, count - 1);
        canvas.drawCircle(left + mRadius + position * step, cy, mRadius, mSelectedPaint);
    }
}
