/*
 * Stand-in for the Downjoy channel SDK (a sign-in and billing service that cannot be had here):
 * only the members this app calls, with no real channel behind them.
 */
package com.downjoy;

public class LoginInfo {

    private final String mUmid;
    private final String mToken;

    LoginInfo(String umid, String token) {
        mUmid = umid;
        mToken = token;
    }

    public String getUmid() {
        return mUmid;
    }

    public String getToken() {
        return mToken;
    }
}
