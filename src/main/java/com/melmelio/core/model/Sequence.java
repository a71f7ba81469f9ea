/*
 * Describes a color sequence: a list of packed color ints, a fade duration, a per-color duration
 * and a preset id. The class also defines constant color lists and the preset ids that go with
 * them. Callers build a Sequence from one of the lists or their own, then adjust the durations or
 * isActive through its public fields.
 */
package com.melmelio.core.model;

import java.util.ArrayList;
import java.util.Arrays;

public class Sequence {
    /**
     * The two fade options: FLASH is 0 and SMOOTH is 2000. Both use the same unit as
     * colorDuration.
     */
    static final public int FADE_DURATION_FLASH = 0;

    static final public int FADE_DURATION_SMOOTH = 2000;

    static final public int COLOR_DURATION = 8000;

    /**
     * Each of the six single-hue lists has eight values. The fourth value is the list's centre,
     * and the values on either side mirror it: entries three and five are equal, as are two and
     * six, and one and seven. The eighth entry has no partner. The lists are static but mutable
     * ArrayLists.
     */
    static final public ArrayList<Integer> COLOR_SEQUENCE_RED = new ArrayList<>(
            Arrays.asList(0xFFFF0099, 0xFFFF0066, 0xFFFF0033, 0xFFFF0000, 0xFFFF0033, 0xFFFF0066, 0xFFFF0099, 0xFFFF00CC));
    static final public ArrayList<Integer> COLOR_SEQUENCE_YELLOW = new ArrayList<>(
            Arrays.asList(0xFFFF6600, 0xFFFF9900, 0xFFFFCC00, 0xFFFFFF00, 0xFFFFCC00, 0xFFFF9900, 0xFFFF6600, 0xFFFF3300));
    static final public ArrayList<Integer> COLOR_SEQUENCE_GREEN = new ArrayList<>(
            Arrays.asList(0xFF99FF00, 0xFF66FF00, 0xFF33FF00, 0xFF00FF00, 0xFF33FF00, 0xFF66FF00, 0xFF99FF00, 0xFFCCFF00));
    static final public ArrayList<Integer> COLOR_SEQUENCE_CYAN = new ArrayList<>(
            Arrays.asList(0xFF00FF66, 0xFF00FF99, 0xFF00FFCC, 0xFF00FFFF, 0xFF00FFCC, 0xFF00FF99, 0xFF00FF66, 0xFF00FF33));
    static final public ArrayList<Integer> COLOR_SEQUENCE_BLUE = new ArrayList<>(
            Arrays.asList( 0xFF0099FF, 0xFF0066FF, 0xFF0033FF, 0xFF0000FF, 0xFF0033FF, 0xFF0066FF, 0xFF0099FF, 0xFF00CCFF));
    static final public ArrayList<Integer> COLOR_SEQUENCE_MAGENTA = new ArrayList<>(
            Arrays.asList( 0xFF6600FF, 0xFF9900FF, 0xFFCC00FF, 0xFFFF00FF, 0xFFCC00FF, 0xFF9900FF, 0xFF6600FF, 0xFF3300FF));
    static final public ArrayList<Integer> COLOR_SEQUENCE_ALL = new ArrayList<>(
            // red & yellow & green & cyan & blue & magenta & white
            Arrays.asList(0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFFFFFF));

    /**
     * The preset ids do not follow the order the lists are declared in: red is 1, green 2, blue 3,
     * yellow 4, magenta 5, cyan 6, and the all-colors list is 12.
     */
    static final public int COLOR_SEQUENCE_RED_PRESET_ID = 1;
    static final public int COLOR_SEQUENCE_GREEN_PRESET_ID = 2;
    static final public int COLOR_SEQUENCE_BLUE_PRESET_ID = 3;
    static final public int COLOR_SEQUENCE_YELLOW_PRESET_ID = 4;
    static final public int COLOR_SEQUENCE_MAGENTA_PRESET_ID = 5;
    static final public int COLOR_SEQUENCE_CYAN_PRESET_ID = 6;
    static final public int COLOR_SEQUENCE_ALL_COLORS_PRESET_ID = 12;

    public ArrayList<Integer> colors;
    public int fadeDuration;
    public int colorDuration;
    public boolean isActive = false;
    public int preset;

    /**
     * Keeps a reference to the given list, not a copy, so any change made through colors also
     * changes the caller's list, including the shared constants above. New sequences start with a
     * flash fade, a color duration of 8000 and isActive set to false.
     */
    public Sequence(ArrayList<Integer> colors, int preset) {
        this.colors = colors;
        this.preset = preset;
        this.fadeDuration = FADE_DURATION_FLASH; // Flash
        this.colorDuration = COLOR_DURATION;
    }
}
