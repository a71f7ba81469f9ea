/*
 * Fetches a news manifest in JSON with Volley, or reads it from a raw resource in debug mode. It
 * turns each ad into one NewsLocalized per listed language and keeps these in a map keyed by
 * language code. loadNews clears the map and starts the fetch. A success fills the map and tells
 * the listener, while a failure sets newsAvailable to false. Read state comes from comparing the
 * manifest id with the last id stored in shared preferences.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melmelio.smart.control.common.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsHandler {

    RequestQueue mRequestQueue;

    boolean newsAvailable = true;
    /**
     * One entry per language; if two ads list the same language, the later one replaces the
     * earlier.
     */
    HashMap<String, NewsLocalized> newsMapByLang = new HashMap<String, NewsLocalized>();

    /**
     * When true, news is parsed from a bundled raw file and no request is made.
     */
    boolean IS_JSON_DEBUG_MODE = false;

    Context context;
    String news_root_url;
    String news_file_url;
    NewsHandlerListener listener;

    /**
     * Read once in the constructor, so an id saved later by the news reader only takes effect for
     * a new NewsHandler.
     */
    String lastKnownNewsID;
    SharedPreferences preferences;
    public static final String LAST_KNOWN_NEWS_ID_PREFS_ID = "LAST_KNOWN_NEWS_ID";

    NewsHandler(String news_root_url, Context context){
        this.news_root_url = news_root_url;
        // A root R gives R/manifest.json, while R/ would give R//manifest.json.
        this.news_file_url = news_root_url + "/manifest.json";
        this.context = context;

        preferences = context.getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);
        lastKnownNewsID = preferences.getString(LAST_KNOWN_NEWS_ID_PREFS_ID,"");
    }

    public void loadNews() {
        // Clearing first means getNews returns null for every language until the new response is
        // parsed.
        newsMapByLang.clear();

        if (IS_JSON_DEBUG_MODE) {
            InputStream is = context.getResources().openRawResource(R.raw.test_news_json_file);
            // The \\A delimiter only matches the start of input, so next() returns the whole
            // stream as one string.
            String jsonString = new Scanner(is).useDelimiter("\\A").next();
            loadNewsInfosFromJSONString(jsonString);
        } else {
            StringRequest jsObjRequest = new StringRequest(Request.Method.GET,
                    news_file_url, response_listener ,
                    response_error_listener);
            // The request runs asynchronously; results arrive through response_listener or
            // response_error_listener.
            getRequestQueue().add(jsObjRequest);
        }
    }

    public void setListener(NewsHandlerListener listener){
        this.listener = listener;
    }

    public NewsLocalized getNews(String languageCode){
        return newsMapByLang.get(languageCode);
    }

    Response.Listener<String> response_listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Parse errors are caught inside, so the listener is still told even when the map is
            // empty or partial.
            loadNewsInfosFromJSONString(response);
            if(listener != null)
                listener.onNewsReceived();
        }
    };

    private void loadNewsInfosFromJSONString(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when a key is missing, so an absent v, name or id aborts parsing
            // before any entry is added.
            String version = jsonObject.getString("v");
            String newsGlobalTitle = jsonObject.getString("name");
            String newsGlobalID = jsonObject.getString("id");

            JSONArray ads = jsonObject.getJSONArray("ads");
            for(int i=0;i<ads.length();i++){
                JSONObject adsObject = ads.getJSONObject(i);
                String newsPage = adsObject.getString("url");
                // The page path is appended as is; for root R and page /%language%/a.html,
                // language fr gives R/fr/a.html.
                String newsURL = news_root_url + newsPage;
                JSONObject conditions = adsObject.getJSONObject("conditions");
                JSONArray languages = conditions.getJSONArray("language");
                for(int j=0;j<languages.length();j++){
                    String lang = languages.getString(j);
                    String localizedURL = newsURL.replace("%language%",lang);
                    NewsLocalized newsLocalized = new NewsLocalized(newsGlobalID, lang,newsGlobalTitle,localizedURL);
                    newsMapByLang.put(lang,newsLocalized);

                    // Every entry carries the manifest-level id, so all languages are read or
                    // unread together.
                    if(lastKnownNewsID.equals(newsGlobalID)){
                        newsLocalized.setUnread(false);
                    }else{
                        newsLocalized.setUnread(true);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    Response.ErrorListener response_error_listener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(getClass().getName(), "response_error_listener.onErrorResponse() NEWS NOT FOUND : error = " + error);
            // Stays false afterwards; neither loadNews nor a later success sets it back to true.
            newsAvailable = false;
        }
    };

    public RequestQueue getRequestQueue() {
        // Created on first use and reused for later requests.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

}
