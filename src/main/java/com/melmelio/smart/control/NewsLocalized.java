/*
 * Holds one news entry for one language: the shared news id, language code, title, page URL with
 * the language filled in, and an unread flag.
 */
package com.melmelio.smart.control;

public class NewsLocalized {
    String id;
    String languageCode;
    String title;
    String newsURL;

    /**
     * False until NewsHandler or the reader sets it.
     */
    boolean isUnread;

    public NewsLocalized(String id, String languageCode, String title, String newsURL){
        this.id = id;
        this.languageCode = languageCode;
        this.title = title;
        this.newsURL = newsURL;
    }

    public String getId(){
        return id;
    }

    public String toString(){
        return id + " " + languageCode + " " + title + " " + newsURL;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }
}
