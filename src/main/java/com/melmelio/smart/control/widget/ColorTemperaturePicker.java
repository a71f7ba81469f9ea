/*
 * A picker view split into two parts. The color area fills the top 80% of the padded area, with
 * hue across and saturation down; the temperature strip fills the bottom 20% and runs from 100 at
 * the left to 0 at the right. A thumb bitmap, tinted with the current selection, marks the chosen
 * point. Touches, setColor and setTemperature all update one shared point and one of two exclusive
 * values, reset the other, notify the listener and redraw. Positions map to coordinates only after
 * onSizeChanged has laid out the rectangles.
 */
package com.melmelio.smart.control.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.melmelio.smart.control.R;

public class ColorTemperaturePicker extends View {

    /**
     * 0 doubles as the "no color selected" marker; every setter and touch path leaves at most one
     * of mColor and mTemperature valid.
     */
    public static final int INVALID_COLOR = 0;
    public static final int INVALID_TEMPERATURE = -1;

    /**
     * Share of the padded height given to the color area; the rest is the temperature strip. A
     * height of 100 gives 0..80 and 80..100.
     */
    private static final float RATIO = 0.8f;

    private static final int COLOR_DISABLED = 0xAA000000;

    private static final int[] COLORS_HUE = new int[]{
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private static final int[] COLORS_SATURATION = new int[]{
            0x00FFFFFF, 0xFFFFFFFF};

    /**
     * Stops of the temperature strip from left (temperature 100) to right (temperature 0), used
     * both for drawing and by getColor(int).
     */
    private static final int[] COLORS_TEMPERATURE = new int[]{
            0xFFFFCC33, 0xFFFFFFFF, 0xFFCCFFFF};

    private int mColor = INVALID_COLOR;
    private int mTemperature = INVALID_TEMPERATURE;

    private boolean mTracking = false;
    private boolean mColorEnabled = true;
    private boolean mTemperatureEnabled = true;
    /**
     * Anything other than INVALID_TEMPERATURE replaces every temperature selection with this value
     * and fills the strip with its single color.
     */
    private int mTemperatureFixed = INVALID_TEMPERATURE;

    /**
     * Thumb position in view coordinates, shared by the setters, touch tracking, layout and
     * drawing.
     */
    private final PointF mPoint = new PointF();
    private final RectF mRect = new RectF();
    private final RectF mRectColor = new RectF();
    private final RectF mRectTemperature = new RectF();
    private final Paint mPaintHue = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSaturation = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintTemperature = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFixed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintDisabled = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap mThumb;
    private final Paint mPaintThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrixThumb = new Matrix();

    private OnColorTemperatureChangeListener mListener;
    private boolean mHideThumb = false;

    /**
     * Maps 0..100 onto the stops by piecewise linear interpolation, with ratio = (100 - t) / 100
     * and each segment covering half. t = 50 gives ratio 0.5, which is segment 0 at interval 1.0,
     * so the result is stop 1. t = 25 gives 0.75, halfway between stops 1 and 2. Values outside
     * 0..100 match no segment and return INVALID_COLOR.
     */
    public static int getColor(int temperature) {
        float ratio = (100 - temperature) / 100f;
        for (int i = 0; i < COLORS_TEMPERATURE.length - 1; ++i) {
            float ratioMin = i / (float) (COLORS_TEMPERATURE.length - 1);
            float ratioMax = (i + 1) / (float) (COLORS_TEMPERATURE.length - 1);
            if (ratio >= ratioMin && ratio <= ratioMax) {
                float ratioInterval = (ratio - ratioMin) / (ratioMax - ratioMin);
                return (Integer) new ArgbEvaluator().evaluate(ratioInterval, COLORS_TEMPERATURE[i], COLORS_TEMPERATURE[i + 1]);
            }
        }

        return INVALID_COLOR;
    }

    public ColorTemperaturePicker(Context context) {
        super(context);

        init(context);
    }

    public ColorTemperaturePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ColorTemperaturePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    protected void init(Context context) {
        mThumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb);

        mPaintDisabled.setColor(COLOR_DISABLED);
    }

    public void setOnColorTemperatureChangeListener(OnColorTemperatureChangeListener listener) {
        mListener = listener;
    }

    public void setColorEnabled(boolean enabled) {
        mColorEnabled = enabled;

        invalidate();
    }

    /**
     * The listener is told with fromUser false. Hue 0..360 maps to x, and saturation 1..0 maps to
     * y from top to bottom; brightness is dropped. Hue 180 on a 360 px wide area puts x at left +
     * 180. Before the first layout the rectangle is empty, and onSizeChanged places the point
     * again.
     */
    public void setColor(int color) {
        mHideThumb = false;
        mTemperature = INVALID_TEMPERATURE;
        mColor = color;
        mPaintThumb.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));

        if (mListener != null) {
            mListener.onColorChanged(this, mColor, false);
        }

        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        mPoint.x = mRectColor.left + hsv[0] * mRectColor.width() / 360f;
        mPoint.y = mRectColor.top + (1f - hsv[1]) * mRectColor.height();

        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Inverse of the mapping in setColor with brightness fixed at 1, so the color area only yields
     * fully bright colors. It divides by the area's size, so it needs a laid-out view.
     */
    public int getColor(PointF point) {
        float hsv[] = new float[3];
        hsv[0] = (point.x - mRectColor.left) * 360f / mRectColor.width();
        hsv[1] = 1f - (point.y - mRectColor.top) / mRectColor.height();
        hsv[2] = 1f;

        return Color.HSVToColor(hsv);
    }

    /**
     * Passing INVALID_TEMPERATURE restores the gradient strip; getColor(-1) then gives
     * INVALID_COLOR for the unused fixed paint.
     */
    public void setTemperatureEnabled(boolean enabled, int temperatureFixed) {
        mTemperatureEnabled = enabled;
        mTemperatureFixed = temperatureFixed;

        mPaintFixed.setColor(getColor(temperatureFixed));

        invalidate();
    }

    public void setTemperature(int temperature) {
        mHideThumb = false;
        mColor = INVALID_COLOR;
        // With a fixed temperature, the fixed value is both stored and reported, while the thumb's
        // x below follows the temperature argument.
        mTemperature = mTemperatureFixed == INVALID_TEMPERATURE ? temperature : mTemperatureFixed;
        mPaintThumb.setColorFilter(new PorterDuffColorFilter(getColor(mTemperature), PorterDuff.Mode.MULTIPLY));

        if (mListener != null) {
            mListener.onTemperatureChanged(this, mTemperature, false);
        }

        // Temperature 100 sits at the left edge and 0 at the right; 75 on a 200 px strip puts x at
        // left + 50.
        mPoint.x = mRectTemperature.left + (100 - temperature) * mRectTemperature.width() / 100f;
        mPoint.y = mRectTemperature.centerY();

        invalidate();
    }

    public int getTemperature() {
        return mTemperature;
    }

    public int getTemperature(PointF point) {
        // Inverse mapping, truncated by the cast. On a 200 px strip, x at left + 50 gives 100 - 25
        // = 75, and left + 51 gives 74.5, which becomes 74.
        return (int) (100f - (point.x - mRectTemperature.left) * 100f / mRectTemperature.width());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // mRect is the padded content area; both sub-areas span its full width.
        mRect.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);

        mRectColor.set(mRect.left, mRect.top, mRect.right, mRect.top + mRect.height() * RATIO);
        mRectTemperature.set(mRect.left, mRect.top + mRect.height() * RATIO, mRect.right, mRect.bottom);

        // Hue runs across, and a gradient from transparent to white is drawn over it from top to
        // bottom, so the top row shows pure hues and the bottom row is white. These gradients
        // depend on the rectangles, so they are rebuilt on every size change.
        mPaintHue.setShader(new LinearGradient(mRectColor.left, 0f, mRectColor.right, 0f, COLORS_HUE, null, Shader.TileMode.CLAMP));
        mPaintSaturation.setShader(new LinearGradient(0f, mRectColor.top, 0f, mRectColor.bottom, COLORS_SATURATION, null, Shader.TileMode.CLAMP));

        mPaintTemperature.setShader(new LinearGradient(mRectTemperature.left, 0f, mRectTemperature.right, 0f, COLORS_TEMPERATURE, null, Shader.TileMode.CLAMP));

        // Recomputes the thumb from whichever value is valid, because coordinates set earlier used
        // the old rectangles. With neither value set, the thumb starts at the center.
        if (mColor != INVALID_COLOR) {
            float hsv[] = new float[3];
            Color.colorToHSV(mColor, hsv);
            mPoint.x = mRectColor.left + hsv[0] * mRectColor.width() / 360f;
            mPoint.y = mRectColor.top + (1f - hsv[1]) * mRectColor.height();
        } else if (mTemperature != INVALID_TEMPERATURE) {
            mPoint.x = mRectTemperature.left + (100 - mTemperature) * mRectTemperature.width() / 100f;
            mPoint.y = mRectTemperature.centerY();
        } else {
            mPoint.x = mRect.centerX();
            mPoint.y = mRect.centerY();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Fills span from x 0 to the full width and so cover the horizontal padding, while
        // selected positions stay clamped to mRect.
        canvas.drawRect(0, 0, width, mRectColor.bottom, mPaintHue);
        canvas.drawRect(0, 0, width, mRectColor.bottom, mPaintSaturation);

        if (mTemperatureFixed == INVALID_TEMPERATURE) {
            canvas.drawRect(0, mRectTemperature.top, width, height, mPaintTemperature);
        } else {
            canvas.drawRect(0, mRectTemperature.top, width, height, mPaintFixed);
        }

        if (!mColorEnabled) {
            canvas.drawRect(0, 0, width, mRectColor.bottom, mPaintDisabled);
        }

        if (!mTemperatureEnabled) {
            canvas.drawRect(0, mRectTemperature.top, width, height, mPaintDisabled);
        }

        mMatrixThumb.reset();
        // Places the thumb's bottom-center on the point, so the thumb hangs above it.
        mMatrixThumb.setTranslate(mPoint.x - mThumb.getWidth() / 2, mPoint.y - mThumb.getHeight());

        // Rotate 180° if the thumb would be drawn above the top edge
        if (mPoint.y < mRect.top + mThumb.getHeight()) {
            // Rotating about the point itself makes the flipped thumb hang below it.
            mMatrixThumb.postRotate(180f, mPoint.x, mPoint.y);
        }

        if (!mHideThumb){
            canvas.drawBitmap(mThumb, mMatrixThumb, mPaintThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move both begin tracking when it is not already running, so a move arriving
        // without a down still starts a drag. The parent is asked not to intercept so that a
        // scrolling container cannot take over the drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    trackTouchEvent(event);
                } else {
                    setPressed(true);
                    startTrackingTouch();
                    trackTouchEvent(event);

                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before the stop is reported, so the listener sees
                // the last value before onStopTrackingTouch.
                if (mTracking) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }

                    trackTouchEvent(event);
                    stopTrackingTouch();
                    setPressed(false);
                }
                break;
        }

        // Every event is consumed, including actions that are not tracked.
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        mPoint.set(event.getX(), event.getY());
        // Clamping into the padded area keeps the thumb on the edge when the finger drags past it.
        mPoint.x = Math.max(mPoint.x, mRect.left);
        mPoint.x = Math.min(mPoint.x, mRect.right);
        mPoint.y = Math.max(mPoint.y, mRect.top);
        mPoint.y = Math.min(mPoint.y, mRect.bottom);

        // A disabled area pushes the point into the other area. When both are disabled, the point
        // lands on the shared edge, neither branch below runs, and no value changes.
        if (!mColorEnabled) {
            mPoint.y = Math.max(mPoint.y, mRectTemperature.top);
        }

        if (!mTemperatureEnabled) {
            mPoint.y = Math.min(mPoint.y, mRectColor.bottom);
        }

        // The shared edge y = mRectColor.bottom lies in both areas; the color area is tested first
        // and takes that edge when it is enabled.
        if (contains(mRectColor, mPoint.x, mPoint.y) && mColorEnabled) {
            mTemperature = INVALID_TEMPERATURE;
            mColor = getColor(mPoint);
            mPaintThumb.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));

            if (mListener != null) {
                mListener.onColorChanged(this, mColor, true);
            }
        } else if (contains(mRectTemperature, mPoint.x, mPoint.y) && mTemperatureEnabled) {
            mColor = INVALID_COLOR;
            mTemperature = mTemperatureFixed == INVALID_TEMPERATURE ? getTemperature(mPoint) : mTemperatureFixed;
            mPaintThumb.setColorFilter(new PorterDuffColorFilter(getColor(mTemperature), PorterDuff.Mode.MULTIPLY));

            if (mListener != null) {
                mListener.onTemperatureChanged(this, mTemperature, true);
            }
        }

        invalidate();
    }

    /**
     * RectF.contains excludes the right and bottom edges, whereas this check counts every edge as
     * inside, so a point clamped exactly onto mRect.right or mRect.bottom still selects a value.
     */
    private boolean contains(RectF rect, float x, float y) {
        return rect.left <= rect.right &&
                rect.top <= rect.bottom &&
                x >= rect.left &&
                x <= rect.right &&
                y >= rect.top &&
                y <= rect.bottom;
    }

    private void startTrackingTouch() {
        mTracking = true;

        if (mListener != null) {
            mListener.onStartTrackingTouch(this);
        }
    }

    private void stopTrackingTouch() {
        mTracking = false;

        if (mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Resets to white through setColor, which notifies the listener of white with fromUser false,
     * then hides the thumb. The next setColor, setTemperature or addThumb call shows it again.
     */
    public void removeThumb() {
        setColor(Color.WHITE);
        mHideThumb = true;

        invalidate();
    }

    public void addThumb() {
        if (mHideThumb) {
            mHideThumb = false;

            invalidate();
        }
    }

    /**
     * Value changes come from the setters with fromUser false and from touches with fromUser true;
     * start and stop bracket each drag.
     */
    public interface OnColorTemperatureChangeListener {

        void onTemperatureChanged(ColorTemperaturePicker view, int temperature, boolean fromUser);

        void onColorChanged(ColorTemperaturePicker view, int color, boolean fromUser);

        void onStartTrackingTouch(ColorTemperaturePicker view);

        void onStopTrackingTouch(ColorTemperaturePicker view);
    }
}
