package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melmelio.smart.control.R;

/**
 * Circular progress bar from 0 to 100: a grey ring, an arc in the theme's accent colour growing
 * clockwise from the top, and a text in the middle. The text is the percentage, or the content
 * set last, until the progress changes again.
 */
public class RoundProgressBar extends View {

    public static final int MAX = 100;

    private static final int DEFAULT_SIZE = 96; // dp
    private static final int STROKE_WIDTH = 6;  // dp
    private static final int TEXT_SIZE = 16;    // sp

    private int mProgress;
    private String mContent;

    private Paint mRingPaint;
    private Paint mArcPaint;
    private Paint mTextPaint;
    private final RectF mOval = new RectF();

    public RoundProgressBar(Context context) {
        super(context);

        init(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    protected void init(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;

        int accent = Color.GREEN;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            accent = value.data;
        }

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(STROKE_WIDTH * density);
        mRingPaint.setColor(Color.LTGRAY);

        mArcPaint = new Paint(mRingPaint);
        mArcPaint.setColor(accent);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(accent);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Clamped to 0..100, so 120 shows a full ring. A new value clears the content text.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        mContent = null;
        invalidate();
    }

    /**
     * Shown in the middle instead of the percentage, until the next setProgress.
     */
    public void setContent(String content) {
        mContent = content;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring fits the smaller side, inset by half the stroke so it is not cut.
        float inset = mRingPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2 - inset;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawOval(mOval, mRingPaint);
        if (mProgress > 0) {
            // 25 % is a quarter turn from twelve o'clock to three o'clock.
            canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mArcPaint);
        }

        String text = mContent != null ? mContent : mProgress + "%";
        // A long content is drawn smaller so it stays inside the ring.
        float textSize = TEXT_SIZE * getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setTextSize(textSize);
        float maxWidth = 1.6f * (radius - inset);
        float textWidth = mTextPaint.measureText(text);
        if (textWidth > maxWidth) {
            mTextPaint.setTextSize(textSize * maxWidth / textWidth);
        }
        // Vertically centred on the text's ascent and descent.
        float baseline = cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        canvas.drawText(text, cx, baseline, mTextPaint);
    }
}
