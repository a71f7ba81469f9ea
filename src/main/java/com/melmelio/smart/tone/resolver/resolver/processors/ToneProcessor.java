/*
 * Transforms the sorted color-count list after counting, and PixelizedImageResolver returns
 * whatever process gives back.
 */
package com.melmelio.smart.tone.resolver.resolver.processors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

import java.util.List;
import java.util.Map.Entry;

/**
 * Class interface for tone processors
 */
public interface ToneProcessor {

  public List<Entry<Pixel, Integer>> process(List<Entry<Pixel, Integer>> colors);
}
