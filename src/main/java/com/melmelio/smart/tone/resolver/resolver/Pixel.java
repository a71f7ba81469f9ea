package com.melmelio.smart.tone.resolver.resolver;

/**
 * One opaque RGB colour. The alpha of an ARGB value is dropped, so 0x00FF0000 and 0xFFFF0000 are
 * the same pixel, and pixels with equal red, green and blue are equal as map keys.
 */
public class Pixel {
  private final int mRed;
  private final int mGreen;
  private final int mBlue;

  /*
   * From an ARGB int, as returned by Bitmap.getPixels
   */
  public Pixel(int color) {
    this((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
  }

  /*
   * Each component is kept to its low 8 bits, so 256 becomes 0
   */
  public Pixel(int r, int g, int b) {
    mRed = r & 0xFF;
    mGreen = g & 0xFF;
    mBlue = b & 0xFF;
  }

  /*
   * Opaque ARGB int, so new Pixel(255, 0, 0) gives 0xFFFF0000
   */
  public int getColor() {
    return 0xFF000000 | (mRed << 16) | (mGreen << 8) | mBlue;
  }

  /**
   * Euclidean distance in RGB space, rounded to the nearest int. Black to white is 442, and
   * (0, 0, 0) to (3, 4, 0) is 5.
   */
  public int distanceFrom(Pixel other) {
    int dr = mRed - other.mRed;
    int dg = mGreen - other.mGreen;
    int db = mBlue - other.mBlue;

    return (int) Math.round(Math.sqrt(dr * dr + dg * dg + db * db));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Pixel)) return false;

    Pixel pixel = (Pixel) o;

    return mRed == pixel.mRed && mGreen == pixel.mGreen && mBlue == pixel.mBlue;
  }

  @Override
  public int hashCode() {
    return (mRed << 16) | (mGreen << 8) | mBlue;
  }
}
