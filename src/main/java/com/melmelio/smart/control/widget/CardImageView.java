/*
 * Draws an image view with rounded corners. The normal image is rendered into an offscreen bitmap
 * the size of the view, and a rounded rectangle is then painted on screen, filled from that bitmap
 * through a shader. onSizeChanged allocates the bitmap, canvas, rect and paint that onDraw relies
 * on. The corner radius is computed once and shared by every instance.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class CardImageView extends AppCompatImageView {

    private static final int RADIUS = 2;
    /**
     * Static, so it is computed from the density of whichever context first creates an instance
     * and reused afterwards; for example 2 × 3.0 = 6 px on a density-3 screen.
     */
    private static Float mRadius;
    private static Map<int[], Bitmap> mBitmaps;
    private Paint mPaint;
    private RectF mRect;
    private Canvas mCanvas;

    public CardImageView(Context context) {
        super(context);

        init(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    protected void init(Context context) {
        if (mBitmaps == null) {
            mBitmaps = new HashMap<>();
        }

        if (mRadius == null) {
            final float density = context.getResources().getDisplayMetrics().density;
            mRadius = RADIUS * density;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        Bitmap bitmap = null;
        // A zero or negative size skips allocation, because createBitmap needs positive
        // dimensions.
        if (width <= 0 || height <= 0) {
            return;
        }
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            mRect = new RectF(0, 0, width, height);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader samples the same bitmap that mCanvas draws into, so whatever onDraw
            // renders into mCanvas becomes the fill of the rounded rectangle.
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } catch (OutOfMemoryError e) {
            Log.e(this, "No enough memory on the smartphone to create bitmap");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvas != null) {
            // Clearing to transparent first keeps the previous frame's pixels from showing where
            // the image is now transparent.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The superclass draws the image into the offscreen bitmap instead of onto the screen
            // canvas.
            super.onDraw(mCanvas);
            canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        }
    }
}
