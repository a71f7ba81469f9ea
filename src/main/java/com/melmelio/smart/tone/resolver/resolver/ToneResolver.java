package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Bitmap;

import com.melmelio.smart.tone.resolver.resolver.interceptors.PixelInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.ToneProcessor;

import java.util.List;
import java.util.Map;

/**
 * Public interface for the color resolver
 */
public interface ToneResolver {

  /**
   * Receives the bitmap and at most the color number of colors, sorted by descending pixel count.
   */
  interface OnSuccess {
    void onColorsAvailable(Bitmap bitmap, List<Map.Entry<Pixel, Integer>> colors);
  }

  /**
   * Receives the bitmap when processing threw.
   */
  interface OnFailure {
    void onFailure(Bitmap bitmap);
  }
  /**
   * Set the maximum number of colors returned.
   *
   * @param nb : number of maximum colors to keep
   */
  ToneResolver setColorNumber(int nb);

  ToneResolver setOnSuccessListener(OnSuccess successListener);
  ToneResolver setOnFailureListener(OnFailure failureListener);
  ToneResolver addInterceptor(PixelInterceptor interceptor);
  ToneResolver setPostProcessor(ToneProcessor postProcessor);
  void resolveAsync(Bitmap bitmap);
  /**
   * Blocks the caller, and cancels any pending async run first.
   */
  List<Map.Entry<Pixel, Integer>> resolveSync(Bitmap mBitmap);
  void cancel();
}
