/*
 * Holds a user id and nick name, which toString writes as JSON text.
 */
package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's logged-in user.
 */
public class UserInfo {

    private final int userID;
    private final String nickName;

    public UserInfo(int userID, String nickName) {
        this.userID = userID;
        this.nickName = nickName;
    }

    public int getUserID() {
        return userID;
    }

    @Override
    public String toString() {
        return "{\"userID\":" + userID + ",\"nickName\":\"" + nickName + "\"}";
    }
}
