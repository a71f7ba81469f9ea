package com.ppstrong.ppsplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the camera player's video surface: a plain view of the asked size that shows one
 * solid colour per state (black without a stream, dark grey for live video, dark blue for a
 * recording played back).
 */
public class PPSGLSurfaceView extends View {

    public static final int COLOR_NO_STREAM = Color.BLACK;
    public static final int COLOR_LIVE = Color.DKGRAY;
    public static final int COLOR_PLAYBACK = 0xFF102040;

    private final int mWidth;
    private final int mHeight;
    /** Colour of the frame shown now. */
    int mColor = COLOR_NO_STREAM;

    public PPSGLSurfaceView(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
    }

    void showFrame(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mColor);
    }
}
