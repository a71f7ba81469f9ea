package com.github.anastr.speedviewlib.util;

/**
 * Stand-in for speedviewlib's OnPrintTickLabel: gives the text of a tick label.
 */
public interface OnPrintTickLabel {

    /**
     * @param tickPosition index of the tick, from 0
     * @param tick the speed value at that tick
     */
    String getTickLabel(int tickPosition, int tick);
}
