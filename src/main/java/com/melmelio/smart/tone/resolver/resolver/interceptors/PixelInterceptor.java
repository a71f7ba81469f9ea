/*
 * Per-pixel filter, where returning false leaves that pixel out of the color counts.
 */
package com.melmelio.smart.tone.resolver.resolver.interceptors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

public interface PixelInterceptor {
  boolean onPixel(Pixel pixel);
}
