package com.tenmiles.helpstack.gears;

import com.tenmiles.helpstack.HSGear;

/**
 * Stand-in for HelpStack's HappyFox gear (the help-desk back end, with the setParseUser* setters of
 * the fork the app used): the help desk at the given address, with the signed-in user's details,
 * which go with each request to support.
 */
public class HSHappyfoxGear extends HSGear {

    public HSHappyfoxGear(String deskUrl) {
        super(deskUrl);
    }

    public void setParseUserId(String parseUserId) {
        userId = parseUserId;
    }

    public void setParseUserEmail(String parseUserEmail) {
        email = parseUserEmail;
    }

    public void setParseUserFirstName(CharSequence parseUserFirstName) {
        firstName = parseUserFirstName;
    }

    public void setParseUserLastName(CharSequence parseUserLastName) {
        lastName = parseUserLastName;
    }
}
