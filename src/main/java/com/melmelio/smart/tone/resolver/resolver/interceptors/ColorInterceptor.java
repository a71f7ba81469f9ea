/*
 * Rejects pixels lying within a distance threshold of one reference color, so that color is left
 * out of the counts.
 */
package com.melmelio.smart.tone.resolver.resolver.interceptors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

public class ColorInterceptor implements PixelInterceptor {
  private static final int DEFAULT_JND = 3;
  private Pixel mPixel;
  private int mJnd;

  public ColorInterceptor(int r, int g, int b) {
    this(new Pixel(r, g, b), DEFAULT_JND);
  }

  public ColorInterceptor(int pixel) {
    this(new Pixel(pixel), DEFAULT_JND);
  }

  public ColorInterceptor(Pixel pixel) {
    this(pixel, DEFAULT_JND);
  }

  public ColorInterceptor(Pixel pixel, int jnd) {
    mPixel = pixel;
    mJnd = jnd;
  }

  @Override
  public boolean onPixel(Pixel pixel) {
    // Returns false, rejecting the pixel, when the distance is at most mJnd; with the default 3, a
    // distance of 2 is dropped and 4 is kept.
    return mPixel.distanceFrom(pixel) > mJnd;
  }
}
