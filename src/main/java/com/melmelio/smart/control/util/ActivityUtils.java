/*
 * Opens a dialog that loads the given URL in a WebView with JavaScript enabled and shows a
 * progress bar until the first page finishes loading. Touching outside the dialog closes it.
 */
package com.melmelio.smart.control.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melmelio.smart.control.R;

public class ActivityUtils {
    public static void showHelpURLDialog(final Context context, String helpURL) {
        final Dialog dialog = new Dialog(context, R.style.AppTheme);
        dialog.setContentView(R.layout.dialog_help_wifi_discovery);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
        WebView webView = (WebView) dialog.findViewById(R.id.webview_help);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Once hidden, the bar is not shown again for later navigations inside the same
                // dialog.
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Returning false lets the WebView load each followed link itself rather than handing
            // it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(helpURL);

        dialog.setCanceledOnTouchOutside(true);
        // The dismiss listener has an empty body, so dismissal triggers no further action.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }
}
