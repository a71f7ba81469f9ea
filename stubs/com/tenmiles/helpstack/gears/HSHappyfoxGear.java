package com.tenmiles.helpstack.gears;

/**
 * Stand-in for HelpStack's HappyFox gear (the help-desk back end, with the setParseUser* setters of
 * the fork the app used). It only keeps the signed-in user's details; nothing is sent anywhere.
 */
public class HSHappyfoxGear {

    private String parseUserId;
    private String parseUserEmail;
    private CharSequence parseUserFirstName;
    private CharSequence parseUserLastName;

    public HSHappyfoxGear() {
    }

    public void setParseUserId(String parseUserId) {
        this.parseUserId = parseUserId;
    }

    public void setParseUserEmail(String parseUserEmail) {
        this.parseUserEmail = parseUserEmail;
    }

    public void setParseUserFirstName(CharSequence parseUserFirstName) {
        this.parseUserFirstName = parseUserFirstName;
    }

    public void setParseUserLastName(CharSequence parseUserLastName) {
        this.parseUserLastName = parseUserLastName;
    }
}
