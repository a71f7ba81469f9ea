/*
 * Looks up the required news WebView from the activity's window and stores it in the activity's
 * field, setting it back to null on unbind.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewsReaderActivity_ViewBinding implements Unbinder {
  private NewsReaderActivity target;

  public NewsReaderActivity_ViewBinding(NewsReaderActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NewsReaderActivity_ViewBinding(NewsReaderActivity target, View source) {
    this.target = target;

    // Throws if the id is absent or the view is not a WebView.
    target.news_webview = Utils.findRequiredViewAsType(source, R.id.news_webview, "field 'news_webview'", WebView.class);
  }

  @Override
  public void unbind() {
    NewsReaderActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.news_webview = null;
  }
}
