/*
 * Resolves the main colours of a small bitmap through PixelizedImageResolver, with two
 * ColorInterceptor filters and a SimilarToneRemover, and checks the colour and pixel-count pairs
 * it returns.
 */
package com.melmelio.smart.tone.resolver.resolver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import android.graphics.Bitmap;

import com.melmelio.smart.tone.resolver.resolver.interceptors.ColorInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.SimilarToneRemover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PixelizedImageResolverTest {

    /**
     * The atmospheres page's setup: black and white dropped within 150, and shades within 150 of a
     * more frequent colour merged into it.
     */
    @Test
    public void keepsTheMainTonesOfAnImage() {
        int red = 0xFFFF0000;
        int darkerRed = 0xFFF01010; // 27 from red
        int blue = 0xFF0000FF;
        int darkGrey = 0xFF202020;  // 55 from black
        int white = 0xFFFFFFFF;
        // Counts are 5 red, 2 darkerRed, 3 blue, 4 darkGrey and 6 white: 20 pixels laid out as 4
        // rows of 5.
        int[] pixels = {
                red, red, red, red, red,
                darkerRed, darkerRed, blue, blue, blue,
                darkGrey, darkGrey, darkGrey, darkGrey, white,
                white, white, white, white, white,
        };
        Bitmap bitmap = Bitmap.createBitmap(pixels, 5, 4, Bitmap.Config.ARGB_8888);

        // The black and white interceptors at 150 drop darkGrey and white; the remover then takes
        // out darkerRed, 27 from red, and keeps blue, which is far from red.
        List<Map.Entry<Pixel, Integer>> colors = new PixelizedImageResolver()
                .addInterceptor(new ColorInterceptor(new Pixel(0xFF000000), 150))
                .addInterceptor(new ColorInterceptor(new Pixel(0xFFFFFFFF), 150))
                .setPostProcessor(new SimilarToneRemover(150))
                .resolveSync(bitmap);

        // Red comes first with its own 5 pixels, since the 2 darkerRed pixels are not counted into
        // it, and blue comes second with 3.
        assertEquals(2, colors.size());
        assertEquals(new Pixel(255, 0, 0), colors.get(0).getKey());
        assertEquals(red, colors.get(0).getKey().getColor());
        assertEquals(5, (int) colors.get(0).getValue());
        assertEquals(blue, colors.get(1).getKey().getColor());
        assertEquals(3, (int) colors.get(1).getValue());
    }
}
