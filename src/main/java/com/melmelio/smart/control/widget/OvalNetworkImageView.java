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

import com.android.volley.toolbox.NetworkImageView;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Network image view whose content is clipped to the oval inscribed in the view, a circle for a
 * square view.
 */
public class OvalNetworkImageView extends NetworkImageView {

    private Paint mPaint;
    private RectF mRect;
    private Canvas mCanvas;

    public OvalNetworkImageView(Context context) {
        super(context);
    }

    public OvalNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OvalNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // With a zero size, or on OutOfMemoryError below, mCanvas stays null and onDraw draws
        // the image unclipped.
        mCanvas = null;
        if (width <= 0 || height <= 0) {
            return;
        }

        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            mRect = new RectF(0, 0, width, height);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader reads the offscreen bitmap, so whatever onDraw renders into it shows
            // through the oval.
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } catch (OutOfMemoryError e) {
            Log.e(this, "No enough memory on the smartphone to create bitmap");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvas == null) {
            super.onDraw(canvas);
            return;
        }
        // The offscreen bitmap is cleared first, so a new image with transparent parts does not
        // show the previous one through them.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        super.onDraw(mCanvas);
        canvas.drawOval(mRect, mPaint);
    }
}
