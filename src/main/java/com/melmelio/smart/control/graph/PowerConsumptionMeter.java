/*
 * Speed-gauge view whose centre text shows a separately stored consumption value instead of the
 * gauge's own speed.
 */
package com.melmelio.smart.control.graph;

import android.content.Context;
import android.util.AttributeSet;

import com.github.anastr.speedviewlib.DeluxeSpeedView;

public class PowerConsumptionMeter extends DeluxeSpeedView {

    float actualConsumption;

    public PowerConsumptionMeter(Context context) {
        super(context);
    }

    public PowerConsumptionMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PowerConsumptionMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getSpeedText() {
        // Format 1 gives one decimal, so 12.37 becomes "12.4"; any other format truncates toward
        // zero, so 12.97 becomes "12".
        if (speedTextFormat == 1)
            return String.format(locale, "%.1f", actualConsumption);
        else
            return String.format(locale, "%d", (int) actualConsumption);
    }

    public float getActualConsumption() {
        return actualConsumption;
    }

    public void setActualConsumption(float actualConsumption) {
        // Only stores the value; no redraw is requested here, so the text changes when the gauge
        // next calls getSpeedText.
        this.actualConsumption = actualConsumption;
    }

}
