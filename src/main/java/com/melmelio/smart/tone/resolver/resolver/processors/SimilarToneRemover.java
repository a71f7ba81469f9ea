/*
 * Thins a color list by dropping each entry that lies within a distance threshold of an entry
 * already kept, scanning in list order. Kept entries retain their original counts.
 */
package com.melmelio.smart.tone.resolver.resolver.processors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

public class SimilarToneRemover implements ToneProcessor {
  private int mJnd;
  public static final int DEFAULT_JND = 150;

  public SimilarToneRemover() {
    mJnd = DEFAULT_JND;
  }

  public SimilarToneRemover(int k) {
    mJnd = k;
  }

  /*
   * Check if there is a similar tone in a list
   */
  private boolean similarToneExists(List<Entry<Pixel, Integer>> colors, Pixel color) {
    for (Entry<Pixel, Integer> entry : colors) {
      Pixel tmpColor = entry.getKey();

      // The test is strict, so a distance exactly equal to mJnd counts as a different tone.
      if (tmpColor.distanceFrom(color) < mJnd) {
        return true;
      }
    }

    return false;
  }

  /*
   * Public interface implementation
   */
  @Override
  public List<Entry<Pixel, Integer>> process(List<Entry<Pixel, Integer>> colors) {
    List<Entry<Pixel, Integer>> cleanSet = new LinkedList<>();

    // The scan is greedy and depends on order: with descending counts, the most frequent color of
    // each close group survives, and the others are dropped rather than merged.
    for (Entry<Pixel, Integer> entry : colors) {
      if (!similarToneExists(cleanSet, entry.getKey())) {
        cleanSet.add(entry);
      }
    }

    return cleanSet;
  }
}
