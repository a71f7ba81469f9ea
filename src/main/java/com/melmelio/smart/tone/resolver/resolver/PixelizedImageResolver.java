/*
 * Counts how often each color occurs in a bitmap and returns the colors ordered from most to least
 * frequent, either on the calling thread or through an AsyncTask. Each pixel is wrapped, checked
 * by the interceptors and tallied in a map; the tallies are then sorted and handed to the optional
 * post-processor. The setters store settings that processBitmap and the task read when they run.
 * Only one async task is tracked, and each resolve call cancels it first.
 */
package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.melmelio.smart.tone.resolver.resolver.interceptors.PixelInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.ToneProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PixelizedImageResolver implements ToneResolver {
  private List<PixelInterceptor> mInterceptors = new ArrayList<>();
  private ToneResolver.OnSuccess mSuccessListener;
  private ToneResolver.OnFailure mFailureListener;
  /**
   * Caps only the list given to the success listener, since resolveSync returns every color; it
   * must be zero or more, or subList in onPostExecute throws.
   */
  private int mColorNumber = DEFAULT_COLOR_NUMBER;
  private ToneProcessor mPostProcessor;
  private AsyncResolver mAsyncResolver;
  public static final int DEFAULT_COLOR_NUMBER = 5;

  /*
   * Public interface implementation
   */
  @Override
  public ToneResolver setColorNumber(int colorNumber) {
    mColorNumber = colorNumber;

    return this;
  }

  /*
   * Public interface implementation
   */
  @Override
  public ToneResolver setOnSuccessListener(ToneResolver.OnSuccess successListener) {
    mSuccessListener = successListener;

    return this;
  }

  /*
   * Public interface implementation
   */
  @Override
  public ToneResolver setOnFailureListener(ToneResolver.OnFailure failureListener) {
    mFailureListener = failureListener;

    return this;
  }

  /*
   * Public interface implementation
   */
  @Override
  public ToneResolver addInterceptor(PixelInterceptor interceptor) {
    mInterceptors.add(interceptor);

    return this;
  }

  /*
   * Public interface implementation
   */
  @Override
  public ToneResolver setPostProcessor(ToneProcessor postProcessor) {
    mPostProcessor = postProcessor;

    return this;
  }

  /*
   * Public interface implementation
   */
  @Override
  public void resolveAsync(Bitmap bitmap) {
    // Cancelling first lets only the newest bitmap reach the listeners, and a fresh task is built
    // because an AsyncTask instance can execute only once.
    cancel();
    mAsyncResolver = new AsyncResolver(bitmap);
    mAsyncResolver.execute();
  }

  /*
   * Public interface implementation
   */
  @Override
  public List<Entry<Pixel, Integer>> resolveSync(Bitmap bitmap) {
    List<Entry<Pixel, Integer>> colors;

    // Runs on the calling thread and returns the whole sorted list without the mColorNumber cap;
    // null means processing threw.
    cancel();
    colors = processBitmap(bitmap);

    return colors != null ? colors : null;
  }

  @Override
  public void cancel() {
    if (mAsyncResolver != null) {
      // A cancelled AsyncTask skips onPostExecute, so neither listener fires for it.
      mAsyncResolver.cancel(true);
      mAsyncResolver = null;
    }
  }

  /*
   * Runs a pixel through the interceptors
   */
  public boolean isIntercepted(Pixel pixel) {
    for (PixelInterceptor interceptor : mInterceptors) {
      // The first false rejects the pixel, and later interceptors are not asked.
      if (!interceptor.onPixel(pixel)) {
        return true;
      }
    }

    return false;
  }

  /*
   * Do the actual parsing of image data
   */
  private List<Entry<Pixel, Integer>> processBitmap(Bitmap bitmap) {
    try {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      Map<Pixel, Integer> colorMap = new HashMap<>();
      int pixel;
      int pixelCount;

      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      pixelCount = pixels.length;
      for (int i = 0; i < pixelCount; i++) {
        pixel = pixels[i];
        Pixel p = new Pixel(pixel);

        // Pixels share a count only when Pixel's equals and hashCode match, so three identical
        // pixels give one entry with count 3.
        if (!isIntercepted(p)) {
          Integer count = colorMap.get(p);

          if (count == null) {
            count = 0;
          }
          count++;
          colorMap.put(p, count);
        }
      }

      List<Entry<Pixel, Integer>> sortedSet = sortByValues(colorMap);

      if (mPostProcessor != null) {
        // The processor receives the list in descending-count order, so order-dependent processors
        // favour frequent colors.
        sortedSet = mPostProcessor.process(sortedSet);
      }

      return sortedSet;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /*
   * Sorts the map entries by descending value
   */
  public List<Entry<Pixel, Integer>> sortByValues(Map<Pixel, Integer> map) {
    List<Entry<Pixel, Integer>> list = new LinkedList<>(map.entrySet());

    // Defined Custom Comparator here
    Collections.sort(list, new Comparator<Entry<Pixel, Integer>>() {
      @Override
      public int compare(Entry<Pixel, Integer> o1, Entry<Pixel, Integer> o2) {

        // The reversed comparison sorts counts in descending order, so {A=5, B=9} becomes [B, A];
        // the sort is stable, and ties keep map iteration order.
        return o2.getValue().compareTo(o1.getValue());
      }
    });

    return list;
  }

  /*
   * Resolve the image asynchronously using an AsyncTask
   */
  private class AsyncResolver extends AsyncTask<Void, Void, List<Entry<Pixel, Integer>>> {
    private Bitmap mBitmap;

    public AsyncResolver(Bitmap bitmap) {
      mBitmap = bitmap;
    }

    @Override
    protected List<Entry<Pixel, Integer>> doInBackground(Void... void_) {
      return processBitmap(mBitmap);
    }

    @Override
    protected void onPostExecute(List<Entry<Pixel, Integer>> colors) {
      // Runs on the main thread, and subList gives a view, so mColorNumber 5 with 3 colors passes
      // all 3.
      if (colors == null) {
        if (mFailureListener != null) {
          mFailureListener.onFailure(mBitmap);
        }
      } else {
        if (mSuccessListener != null) {
          mSuccessListener.onColorsAvailable(mBitmap,
            colors.subList(0, Math.min(mColorNumber, colors.size())));
        }
      }
    }
  }
}
