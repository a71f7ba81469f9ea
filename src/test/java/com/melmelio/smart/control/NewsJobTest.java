package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The news reader: the feed that the app loads at start from the news server (the local Parse
 * Server's /news), the drawer entry with its unread badge, and the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {

    private static final String ROOT = "http://localhost:1337/news";

    private static SmartControlApplication app() {
        return (SmartControlApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void newsFromTheDrawerIsReadAndThenMarkedRead() {
        NewsHandler handler = app().getNewsHandler();
        MiscJobs.idleUntil("the news feed", () -> handler.getNews("en") != null);

        ActivityController<SmartControlActivity> home = Robolectric.buildActivity(SmartControlActivity.class).setup();
        TextView news = home.get().findViewById(R.id.drawer_news);
        TextView badge = home.get().findViewById(R.id.drawer_news_count_badge);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        news.performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(NewsReaderActivity.class.getName(), started.getComponent().getClassName());
        NewsReaderActivity reader = Robolectric.buildActivity(NewsReaderActivity.class, started).setup().get();
        assertEquals(ROOT + "/en/news.html", shadowOf(reader.news_webview).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals("local-news-1", app().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE)
                .getString(NewsHandler.LAST_KNOWN_NEWS_ID_PREFS_ID, null));

        // Back on the home screen the badge is gone.
        home.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.VISIBLE, news.getVisibility());
    }

    @Test
    public void readStateOutlivesTheAppAndAMissingFeedShowsNothing() {
        // The next start of the app knows the news that was read.
        app().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE).edit()
                .putString(NewsHandler.LAST_KNOWN_NEWS_ID_PREFS_ID, "local-news-1").commit();
        NewsHandler next = new NewsHandler(ROOT, app());
        next.loadNews();
        MiscJobs.idleUntil("the news feed", () -> next.getNews("en") != null);
        assertFalse(next.getNews("en").isUnread());
        // No ad for this language.
        assertNull(next.getNews("fr"));

        // A feed that is not there: no news, and the listener is not called.
        NewsHandler missing = new NewsHandler(ROOT + "/none", app());
        final boolean[] called = {false};
        missing.setListener(() -> called[0] = true);
        missing.loadNews();
        MiscJobs.idleUntil("the failed request", () -> !missing.newsAvailable);
        assertNull(missing.getNews("en"));
        assertFalse(called[0]);
        assertTrue(next.newsAvailable);
    }
}
