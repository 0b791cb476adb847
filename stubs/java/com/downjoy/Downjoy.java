/*
 * Stand-in for the Downjoy channel SDK (a sign-in and billing service that cannot be had here):
 * only the members this app calls, with no real channel behind them.
 */
package com.downjoy;

import android.app.Activity;

import java.util.UUID;

public class Downjoy {

    public static final int STATUS_SUCCESS = 2000;
    public static final int STATUS_FAIL = 2001;
    public static final int STATUS_CANCEL = 2002;

    private static Downjoy sInstance;

    private final String mUmid = UUID.randomUUID().toString().substring(0, 8); // this install's channel user
    private LogoutListener mLogoutListener;
    private boolean mLoggedIn;
    private int mNextLoginStatus = STATUS_SUCCESS;
    private int mNextPaymentStatus = STATUS_FAIL; // unpaid unless a test sets it
    private int mNextExitStatus = STATUS_SUCCESS;

    private boolean mShowIcon;
    private int mInitLocation;
    private boolean mResumed;
    private boolean mDestroyed;
    private float mPaymentMoney;
    private String[] mRoleData;

    public static synchronized Downjoy getInstance() {
        if (sInstance == null) {
            sInstance = new Downjoy();
        }
        return sInstance;
    }

    public void showDownjoyIconAfterLogined(boolean show) {
        mShowIcon = show;
    }

    public void setInitLocation(int location) {
        mInitLocation = location;
    }

    public void setLogoutListener(LogoutListener listener) {
        mLogoutListener = listener;
    }

    public void openLoginDialog(Activity activity, CallbackListener<LoginInfo> listener) {
        int status = mNextLoginStatus;
        mNextLoginStatus = STATUS_SUCCESS;
        mLoggedIn = status == STATUS_SUCCESS;
        listener.callback(status, mLoggedIn
                ? new LoginInfo(mUmid, UUID.randomUUID().toString()) : new LoginInfo(null, null));
    }

    public void openPaymentDialog(Activity activity, float money, String productName, String body,
                                  String transNo, String ext, String zoneId, String zoneName,
                                  String roleId, String roleName, CallbackListener<String> listener) {
        mPaymentMoney = money;
        int status = mNextPaymentStatus;
        mNextPaymentStatus = STATUS_FAIL;
        listener.callback(status, transNo);
    }

    public void openExitDialog(Activity activity, CallbackListener<String> listener) {
        int status = mNextExitStatus;
        mNextExitStatus = STATUS_SUCCESS;
        listener.callback(status, null);
    }

    // Signs out, as when the person signs out in the channel's own menu
    public void logout(Activity activity) {
        mLoggedIn = false;
        if (mLogoutListener != null) {
            mLogoutListener.onLogoutSuccess();
        }
    }

    public void submitGameRoleData(String zoneId, String zoneName, String roleId, String roleName,
                                   String roleCTime, String roleLevelTime, String roleLevel,
                                   ResultListener listener) {
        mRoleData = new String[]{zoneId, zoneName, roleId, roleName, roleCTime, roleLevelTime, roleLevel};
        listener.onResult(Boolean.TRUE);
    }

    public void resume(Activity activity) {
        mResumed = true;
    }

    public void pause() {
        mResumed = false;
    }

    public void destroy() {
        mDestroyed = true;
        synchronized (Downjoy.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    // Set by a test's own call: the next dialog's answer
    public void setNextLoginStatus(int status) {
        mNextLoginStatus = status;
    }

    public void setNextPaymentStatus(int status) {
        mNextPaymentStatus = status;
    }

    public void setNextExitStatus(int status) {
        mNextExitStatus = status;
    }

    public boolean isResumed() {
        return mResumed;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public float getPaymentMoney() {
        return mPaymentMoney;
    }

    public String[] getRoleData() {
        return mRoleData;
    }
}
