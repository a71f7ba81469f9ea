package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.util.OnPrintTickLabel;

import java.util.Locale;

/**
 * Stand-in for speedviewlib's DeluxeSpeedView (the library is not served). A plain gauge: a
 * 270-degree arc filled up to the current speed, five tick labels and the speed text in the
 * centre. The range is 0..sv_maxSpeed (app:sv_minSpeed / app:sv_maxSpeed in the layout), 0..100
 * by default as in the library.
 */
public class DeluxeSpeedView extends View {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";
    private static final int TICK_COUNT = 5;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    /** 1: one decimal, 0: integer (the library's FLOAT_FORMAT / INTEGER_FORMAT). */
    protected byte speedTextFormat = 1;
    protected Locale locale = Locale.getDefault();

    private float minSpeed;
    private float maxSpeed;
    private float speed;
    private boolean tickRotation = true;
    private int tickPadding;
    private float speedometerWidth;
    private OnPrintTickLabel onPrintTickLabel;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DeluxeSpeedView(Context context) {
        this(context, null);
    }

    public DeluxeSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeluxeSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minSpeed = attrs == null ? 0f : attrs.getAttributeFloatValue(RES_AUTO, "sv_minSpeed", 0f);
        maxSpeed = attrs == null ? 100f : attrs.getAttributeFloatValue(RES_AUTO, "sv_maxSpeed", 100f);
        speed = minSpeed;
        speedometerWidth = dpTOpx(30f);
        tickPadding = (int) dpTOpx(20f);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public float dpTOpx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    public void setSpeedTextFormat(byte speedTextFormat) {
        this.speedTextFormat = speedTextFormat;
        invalidate();
    }

    public void setTickRotation(boolean tickRotation) {
        this.tickRotation = tickRotation;
        invalidate();
    }

    public void setTickPadding(int tickPadding) {
        this.tickPadding = tickPadding;
        invalidate();
    }

    public void setSpeedometerWidth(float speedometerWidth) {
        this.speedometerWidth = speedometerWidth;
        invalidate();
    }

    public void setOnPrintTickLabel(OnPrintTickLabel onPrintTickLabel) {
        this.onPrintTickLabel = onPrintTickLabel;
        invalidate();
    }

    /** Moves the gauge to speed at once, clamped to the range. */
    public void setSpeedAt(float speed) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    /** The centre text: the speed with one decimal (format 1) or as an integer. */
    protected String getSpeedText() {
        if (speedTextFormat == 1) {
            return String.format(locale, "%.1f", speed);
        }
        return String.format(locale, "%d", (int) speed);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Square by default (wrap_content), like the library's gauges.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : heightMode == MeasureSpec.AT_MOST ? Math.min(width, heightSize) : width;
        setMeasuredDimension(width, height);
    }

    /**
     * Unlike the library's DeluxeSpeedView, this stub draws no needle indicator, centre circle or
     * unit text, and the arc fill never animates or trembles: it only follows the value last given
     * to setSpeedAt.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - speedometerWidth / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float range = maxSpeed - minSpeed;
        float fraction = range <= 0 ? 0f : (speed - minSpeed) / range;
        arcPaint.setStrokeWidth(speedometerWidth);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(0x00, 0xBC, 0xD4));
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, arcPaint);

        textPaint.setTextSize(dpTOpx(10f));
        float labelRadius = radius - speedometerWidth / 2f - tickPadding / 2f;
        for (int i = 0; i < TICK_COUNT; i++) {
            int tick = (int) (minSpeed + range * i / (TICK_COUNT - 1));
            String label = onPrintTickLabel != null
                    ? onPrintTickLabel.getTickLabel(i, tick) : String.valueOf(tick);
            if (label == null) {
                continue;
            }
            float angle = START_ANGLE + SWEEP_ANGLE * i / (TICK_COUNT - 1);
            double rad = Math.toRadians(angle);
            float x = cx + (float) (labelRadius * Math.cos(rad));
            float y = cy + (float) (labelRadius * Math.sin(rad));
            if (tickRotation) {
                canvas.save();
                canvas.rotate(angle + 90f, x, y);
                canvas.drawText(label, x, y, textPaint);
                canvas.restore();
            } else {
                canvas.drawText(label, x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            }
        }

        textPaint.setTextSize(size / 8f);
        canvas.drawText(getSpeedText(), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
