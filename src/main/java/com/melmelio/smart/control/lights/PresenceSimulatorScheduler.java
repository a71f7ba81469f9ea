/*
 * Draws a 24-hour dial of two rings, paints each run of active hours of a boolean schedule as an
 * arc on the inner ring, and lets the user toggle runs of hours by dragging around it. A press
 * inside the rings fixes the value the drag writes and snapshots the schedule. The first move to
 * another hour fixes the direction; after that, forward moves write that value and backward moves
 * restore the snapshot. onDraw recomputes the ring geometry that the touch hit tests reuse, and a
 * release hands the live array to the fragment set by setFragmentForCallback.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.R;

/***
 * Schedule hour for presence simulator
 */
public class PresenceSimulatorScheduler extends View {

    /**
     * Set in each onDraw from the view size; contains and selectedHour use the values of the last
     * draw.
     */
    private int mCenterX;
    private int mCenterY;

    private Paint mCircles = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLines = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Radii to the middle of the inner band, which holds arcs and ticks, and of the outer band,
     * which holds hour numbers; mStroke is the width of each band.
     */
    private int mRadius1;
    private int mRadius2;
    private int mStroke;
    /**
     * One flag per hour; index 0 is the slot starting at the top, and indexes run clockwise at 15
     * degrees each.
     */
    private boolean[] mSchedule;

    private boolean mTracking;
    private RectF mRect;
    /**
     * 0 until the first move leaves the pressed hour, then 1 for clockwise or -1 for
     * counterclockwise until release.
     */
    private int mClockwise;
    private int mCurrentIndex;
    /**
     * Value the current drag writes: the opposite of the pressed hour's state at the press.
     */
    private boolean mActivate;
    /**
     * Copy of the schedule taken at the press, so hours that a drag backs over get their old state.
     */
    private boolean[] mPrevious;

    /**
     * Must implement OnSchedulerChangeListener, because it is cast on each release of a tracked
     * drag.
     */
    private Fragment mFragment;

    interface OnSchedulerChangeListener {
        void onSchedulerChange(boolean[] schedule);
    }

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PresenceSimulatorScheduler(Context context) {
        super(context);
        init();
    }

    private void init() {
        mRect = new RectF();
        mSchedule = new boolean[]{
                false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();

        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;
        // Example: width 800 gives stroke 66, radius1 296 and radius2 367, so the inner band spans
        // 263 to 329 and the outer one 334 to 400, with a 5 pixel gap between them.
        mStroke = (width > 600 ? width / 12 : width / 10);
        mRadius1 = (width / 2) - mStroke - 5 - (mStroke / 2);
        mRadius2 = (width / 2) - (mStroke / 2);

        mRect.set(
                mCenterX - mRadius1,
                mCenterY - mRadius1,
                mCenterX + mRadius1,
                mCenterY + mRadius1
        );

        // Initialize drawing objects
        mCircles.setColor(Color.BLACK);
        mCircles.setStrokeWidth(mStroke);
        mCircles.setStyle(Paint.Style.STROKE);

        mArc.setColor(ContextCompat.getColor(getContext(), R.color.flavor_main_color));
        mArc.setStrokeWidth(mStroke);
        mArc.setStyle(Paint.Style.STROKE);

        mLines.setColor(Color.GRAY);
        mLines.setStrokeWidth(3f);
        mLines.setStyle(Paint.Style.STROKE);

        mText.setColor(Color.WHITE);
        mText.setTextSize(24f);
        mText.setTextAlign(Paint.Align.CENTER);

        // Draw the shapes in the canvas
        canvas.drawCircle(mCenterX, mCenterY, mRadius1, mCircles);
        canvas.drawCircle(mCenterX, mCenterY, mRadius2, mCircles);

        // Draw arc(s)
        SparseIntArray ranges = getRangesFromSchedule(mSchedule);
        // drawArc counts 270 degrees as the top and each hour is 15 degrees, so entry 22 -> 4
        // starts at 270 + 330 and sweeps 60 degrees, covering hours 22 to 1.
        for (int i = 0; i < ranges.size(); i++) {
            // Counterclockwise activation or clockwise deactivation draws the same span from its
            // end with a negative sweep.
            if ((mClockwise == -1 && mActivate) || (mClockwise == 1 && !mActivate))
                canvas.drawArc(
                        mRect,
                        270 + ((ranges.keyAt(i) + ranges.valueAt(i)) * 15),
                        -ranges.valueAt(i) * 15,
                        false,
                        mArc
                );
            else
                canvas.drawArc(
                        mRect,
                        270 + (ranges.keyAt(i) * 15),
                        ranges.valueAt(i) * 15,
                        false,
                        mArc
                );
        }

        // Draw hours
        for (int i = 0; i < 24; i++) {
            // Only entries 0, 2, 4 and 6 are drawn: an hour tick at i * 15 degrees across the
            // inner band, inset 5 pixels at each edge, and a half-hour tick at i * 15 + 7.5
            // degrees over the outer half of the band.
            float xValues[] = {
                    mCenterX + (mRadius1 + 5 - (mStroke / 2)) * (float) Math.cos(i * Math.PI / 12),
                    mCenterX + (mRadius1 + 5 - (mStroke / 2)) * (float) Math.sin(i * Math.PI / 12),
                    mCenterX + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.cos(i * Math.PI / 12),
                    mCenterX + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.sin(i * Math.PI / 12),
                    mCenterX + (mRadius1 + 5) * (float) Math.cos((i * 2 + 1) * Math.PI / 24),
                    mCenterX + (mRadius1 + 5) * (float) Math.sin((i * 2 + 1) * Math.PI / 24),
                    mCenterX + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.cos((i * 2 + 1) * Math.PI / 24),
                    mCenterX + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.sin((i * 2 + 1) * Math.PI / 24),
            };
            float yValues[] = {
                    mCenterY + (mRadius1 + 5 - (mStroke / 2)) * (float) Math.sin(i * Math.PI / 12),
                    mCenterY + (mRadius1 + 5 - (mStroke / 2)) * (float) Math.cos(i * Math.PI / 12),
                    mCenterY + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.sin(i * Math.PI / 12),
                    mCenterY + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.cos(i * Math.PI / 12),
                    mCenterY + (mRadius1 + 5) * (float) Math.sin((i * 2 + 1) * Math.PI / 24),
                    mCenterY + (mRadius1 + 5) * (float) Math.cos((i * 2 + 1) * Math.PI / 24),
                    mCenterY + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.sin((i * 2 + 1) * Math.PI / 24),
                    mCenterY + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.cos((i * 2 + 1) * Math.PI / 24),
            };
            canvas.drawLine(
                    xValues[0], yValues[0],
                    xValues[2], yValues[2],
                    mLines);
            canvas.drawLine(
                    xValues[4], yValues[4],
                    xValues[6], yValues[6],
                    mLines);

            // Label i + 1 sits at (i - 5) * 15 degrees from the right, which is the clockwise end
            // of slot i, so 1 lands 15 degrees past the top; the added 12 is half the text size.
            String hourTrackerText = String.valueOf(i + 1);
            canvas.drawText(hourTrackerText,
                    mCenterX + (mRadius2 * (float) Math.cos((i - 5) * Math.PI / 12)),
                    mCenterY + 12 + (mRadius2 * (float) Math.sin((i - 5) * Math.PI / 12)),
                    mText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Interpret touch event
        float x = event.getX();
        float y = event.getY();
        // Returning true for every event keeps the gesture here, even a press outside the rings
        // that starts no tracking.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    setPressed(false);
                    mTracking = false;

                    ((OnSchedulerChangeListener) mFragment).onSchedulerChange(mSchedule);
                    invalidate();

                    ViewParent p = getParent();
                    if (p != null) p.requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    // Moves within the same hour slot change nothing.
                    int index = selectedHour(x, y);
                    if (index != mCurrentIndex) {
                        // Going back over 0 to 23 restores hour 0. Any other smaller index
                        // restores hour index + 1, which stays in range because index is below
                        // mCurrentIndex. Anything else writes mActivate to the landed hour only.
                        if (mClockwise == 1) {
                            if (index == 23 && mCurrentIndex == 0) {
                                mCurrentIndex = index;
                                mSchedule[0] = mPrevious[0];
                                invalidate();
                            } else if (index <= mCurrentIndex && (index != 0 || mCurrentIndex != 23)) {
                                mCurrentIndex = index;
                                // Example: press hour 5 while it is off, drag to 6 and 7 to turn
                                // both on, then back to 6, which restores hour 7 from mPrevious.
                                mSchedule[index + 1] = mPrevious[index + 1];
                                invalidate();
                            } else {
                                mCurrentIndex = index;
                                mSchedule[index] = mActivate;
                                invalidate();
                            }
                        } else if (mClockwise == -1) {
                            // Mirror of the clockwise case: 23 to 0 restores hour 23, a larger
                            // index restores hour index - 1, and a smaller one takes mActivate.
                            if (index == 0 && mCurrentIndex == 23) {
                                mCurrentIndex = index;
                                mSchedule[23] = mPrevious[23];
                                invalidate();
                            } else if (index >= mCurrentIndex && (index != 23 || mCurrentIndex != 0)) {
                                mCurrentIndex = index;
                                mSchedule[index - 1] = mPrevious[index - 1];
                                invalidate();
                            } else {
                                mCurrentIndex = index;
                                mSchedule[index] = mActivate;
                                invalidate();
                            }
                        } else {
                            // && binds tighter than ||, so this gives 1 for the 23 to 0 wrap or
                            // for any other rise except 0 to 23; 4 to 5 gives 1, and 0 to 23 gives
                            // -1.
                            mClockwise = (index == 0 && mCurrentIndex == 23)
                                    || (index != 23 || mCurrentIndex != 0)
                                    && index > mCurrentIndex
                                    ? 1 : -1;
                            mCurrentIndex = index;
                            mSchedule[index] = mActivate;
                            invalidate();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (contains(x, y)) {
                    setPressed(true);
                    mTracking = true;
                    int index = selectedHour(x, y);
                    mCurrentIndex = index;
                    // The press toggles its own hour, and that new value is what the whole drag
                    // writes.
                    mActivate = !mSchedule[index];
                    mPrevious = mSchedule.clone();
                    mClockwise = 0;
                    mSchedule[index] = mActivate;
                    invalidate();

                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Keeps a scrolling parent from taking the drag until up or cancel.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
        }
        return true;
    }

    private boolean contains(float x, float y) {
        // Accepts points from the inner edge of the inner band to the outer edge of the outer
        // band, comparing squared distances.
        boolean contains1 = Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2) >= Math.pow(mRadius1 - mStroke / 2, 2);
        boolean contains2 = Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2) <= Math.pow(mRadius2 + mStroke / 2, 2);
        return contains1 && contains2;
    }

    /**
     * Get selected hour
     *
     * @param x value from event
     * @param y value from event
     * @return Selected hour
     */
    private int selectedHour(float x, float y) {
        // Screen y grows downward, so atan2 angles run clockwise from the right; folding to 0..360
        // and adding 90 moves 0 to the top. Straight up gives -90, then 270, then 0, which is hour
        // 0; straight left gives 180, then 270, which is hour 18.
        double degree = Math.toDegrees(Math.atan2((y - mCenterY), (x - mCenterX)));
        degree = (degree >= 0 ? degree : 360 + degree);
        degree = (degree + 90) % 360;
        return (int) (degree / 15);
    }

    /**
     * Define schedule for pie picker
     *
     * @param schedule array of boolean
     * @return true if schedule is correct
     */
    public boolean setSchedule(boolean[] schedule) {
        // The array is stored, not copied, so later drags write into the caller's array; a length
        // other than 24 changes nothing and returns false.
        if (schedule.length == mSchedule.length) {
            mSchedule = schedule;
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Get the schedule list
     *
     * @return list of hour schedule.
     */
    public boolean[] getSchedule() {
        // Returns the live array, not a copy.
        return mSchedule;
    }

    public void setFragmentForCallback(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Get ranges from schedule
     * Each active range is identify by left limit position and length.
     * It's possible to have more than one range from schedule.
     *
     * @param schedule boolean array
     * @return SparseIntArray which contains identify range:
     * - Key   : position of left limit.
     * - Value : length of active range.
     */
    private SparseIntArray getRangesFromSchedule(boolean[] schedule) {
        SparseIntArray ranges = new SparseIntArray();
        for (int i = 0; i < schedule.length; i++) {
            // A run starts at i + 1 when hour i is off and the next hour is on, wrapping modulo
            // the length, and the inner loop counts to its last on hour; with hours 22 to 1 on, i
            // = 21 gives entry 22 -> 4.
            if (!schedule[i] && schedule[(i + 1) % schedule.length]) {
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length]) {
                        ranges.put((i + 1) % schedule.length, j);
                        break;
                    }
                }
            }
        }
        // With every hour on there is no off-to-on edge, so the full circle becomes one range from
        // 0; with all hours off there are no ranges.
        if (ranges.size() == 0 && schedule[0])
            ranges.put(0, schedule.length);
        return ranges;
    }
}
