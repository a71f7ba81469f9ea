/*
 * Shows the news page for the device language in a WebView and marks it read. Each resume looks
 * the entry up in the application's NewsHandler, loads its URL and saves its id to shared
 * preferences.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.common.Log;

import java.util.Locale;

public class NewsReaderActivity extends ToolbarActivity {

    public static int LAYOUT_ID = R.layout.activity_news_reader;

    /**
     * Empty, so this screen registers no scanners through onRegisterScanner.
     */
    private static final String[] SCANNERS = {
    };

    @BindView(R.id.news_webview)
    WebView news_webview;

    NewsLocalized newsLocalized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(R.string.news);

        // JavaScript is turned on so the loaded news page can run its scripts.
        news_webview.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        SmartControlApplication appInstance = (SmartControlApplication)getApplicationContext();
        // Only the language part of the locale is used, e.g. fr for French in France, and it must
        // equal a code listed in the manifest; null means no match or news not yet loaded.
        newsLocalized = appInstance.getNewsHandler().getNews(Locale.getDefault().getLanguage());

        if(newsLocalized!=null) {
            // mark news as read when user opens the news page
            newsLocalized.setUnread(false);
            news_webview.loadUrl(newsLocalized.newsURL);

            SharedPreferences pref = this.getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);
            // NewsHandler reads this preference only in its constructor, so the saved id changes
            // read state only when a NewsHandler is next constructed.
            pref.edit().putString(NewsHandler.LAST_KNOWN_NEWS_ID_PREFS_ID, newsLocalized.getId()).apply();
        } else{
            Log.e(getClass().getName(), "onResume() news not found for language " + Locale.getDefault().getLanguage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void setContentView() {
        this.setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_rules, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts as back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
