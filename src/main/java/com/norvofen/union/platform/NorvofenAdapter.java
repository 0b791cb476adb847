/*
 * Base class for channel adapters. The game calls the public methods, and each one forwards to a
 * channel-specific hook, passing along the listener that init stored. Login runs the channel's own
 * login first; only on code 10 does it run ltuserLogin on a cached thread pool. Pay merges its map
 * into shared state, then on the pool creates an order; only on code 10 does it call platformPay.
 * Role and pay entries build up in one map that subclasses read. The two-argument init must come
 * first, because the other calls use the stored activity and listener.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.fxlib.util.FJThread;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class NorvofenAdapter {

    /**
     * Set only by init. Before init, getActivity gives null, and getAppContext and printToast
     * throw NullPointerException.
     */
    private Activity mActivity;
    private DefaultCallback mListener; // 游戏的回调
    /**
     * setCommon and pay both merge into this map with putAll, and nothing is ever removed. A key
     * from an earlier call stays until a later map repeats it, and role keys and pay keys share
     * one namespace.
     */
    private final Map<String, Object> mNorvofenInfo = new HashMap<String, Object>(); // 游戏的角色和支付数据

    public void init(Activity activity, DefaultCallback listener) {
        mActivity = activity;
        mListener = listener;
        // Both fields are stored before the subclass hook runs, so the hook can already use
        // getActivity and the listener.
        init(listener);
    }

    // 渠道登录成功后，在线程池中登录乐堂用户
    public void login() {
        platformLogin(new DefaultCallback() {
            @Override
            public void onCallback(int code, String msg, JSONObject data) {
                // Code 10 counts as channel success. Any other code goes to the game unchanged;
                // the tests expect 11 for a failure and 12 for a cancel.
                if (code == 10) {
                    // ltuserLogin runs on a pool thread, so its result may reach the listener off
                    // the UI thread.
                    FJThread.getCachedPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            ltuserLogin(mListener);
                        }
                    });
                } else {
                    mListener.onCallback(code, msg, data);
                }
            }
        });
    }

    // 先创建乐堂订单，成功后调用渠道支付
    public void pay(Map<String, String> payInfo) {
        // Merged before the order task is queued, so createLtOrder sees the product together with
        // any role data from setCommon.
        mNorvofenInfo.putAll(payInfo);
        FJThread.getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                createLtOrder(new DefaultCallback() {
                    @Override
                    public void onCallback(int code, String msg, JSONObject data) {
                        if (code == 10) {
                            // platformPay gets the game's listener directly, so the subclass
                            // chooses the success and cancel codes; this call runs on the pool
                            // thread.
                            platformPay(mListener);
                        } else {
                            // Any order failure reaches the game as 21 with the order's message,
                            // whatever code createLtOrder gave; a pay before login gives "21 请先登录"
                            // in the tests.
                            mListener.onCallback(21, msg, data);
                        }
                    }
                });
            }
        });
    }

    public void logout() {
        logout(mListener);
    }

    public void quit() {
        quit(mListener);
    }

    public void antiAddictionQuery() {
        antiAddictionQuery(mListener);
    }

    protected abstract void init(DefaultCallback callback);

    protected abstract void platformLogin(DefaultCallback callback);

    protected abstract void ltuserLogin(DefaultCallback callback);

    protected abstract void createLtOrder(DefaultCallback callback);

    protected abstract void platformPay(DefaultCallback callback);

    protected abstract void quit(DefaultCallback callback);

    public abstract void switchAccount();

    /**
     * Answers 40 at once on the caller's thread; subclasses override this when the channel must
     * sign out itself.
     */
    protected void logout(DefaultCallback callback) {
        callback.onCallback(40, "注销成功", null);
    }

    // 渠道不提供防沉迷时
    protected void antiAddictionQuery(DefaultCallback callback) {
        // Answers at once on the caller's thread, with no lookup.
        callback.onCallback(3, "未知用户", null);
    }

    // 用户在渠道内注销或切换了账号
    protected void platformAccountSwitch(String msg) {
        // Uses code 41, so the game can tell a channel-side sign-out apart from its own logout,
        // which gives 40.
        mListener.onCallback(41, msg, null);
    }

    public void setCommon(Map<String, String> common) {
        mNorvofenInfo.putAll(common);
    }

    /**
     * The toolbar and lifecycle methods do nothing here; a subclass overrides only those its
     * channel needs.
     */
    public void showToolbar() {
    }

    public void hideToolbar() {
    }

    public void onResume(Activity act) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected Context getAppContext() {
        return mActivity.getApplicationContext();
    }

    protected Map<String, Object> getNorvofenInfo() {
        return mNorvofenInfo;
    }

    protected String getLtAppId() {
        // Each getter reads through PropertyUtil, which loads the file once. A missing key or an
        // unreadable file gives "".
        return PropertyUtil.getConfig(getAppContext(), "lt_appid", "");
    }

    protected String getLtChannelId() {
        return PropertyUtil.getConfig(getAppContext(), "lt_channelid", "");
    }

    protected String getAccessPlatform() {
        return PropertyUtil.getConfig(getAppContext(), "platform", "");
    }

    protected boolean isDebug() {
        // parseBoolean is true only for "true" in any letter case, so a missing or misspelled
        // value gives false.
        return Boolean.parseBoolean(PropertyUtil.getConfig(getAppContext(), "debug", "false"));
    }

    protected void printToast(final String msg) {
        // Posted to the UI thread because callers may run on pool threads, such as ltuserLogin's.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
