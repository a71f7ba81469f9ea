package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's logged-in user.
 */
public class UserInfo {

    private final int userID;
    private final String userAccount;
    private final String nickName;

    public UserInfo(int userID, String userAccount, String nickName) {
        this.userID = userID;
        this.userAccount = userAccount;
        this.nickName = nickName;
    }

    public int getUserID() {
        return userID;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        return "{\"userID\":" + userID + ",\"nickName\":\"" + nickName + "\"}";
    }
}
