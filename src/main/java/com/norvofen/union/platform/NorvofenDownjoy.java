/*
 * Connects the Downjoy SDK to the adapter's login, order and pay flow. init takes the SDK
 * singleton and a logout listener; platformLogin opens the SDK login dialog and keeps the returned
 * umid and token; ltuserLogin trades them at the login server for a user id; createLtOrder gets an
 * order id; platformPay passes that id to the SDK payment dialog. SDK status 2000, 2001 and 2002
 * become the success, failure and cancel codes of each group. setCommon and the lifecycle methods
 * forward role data and resume, pause and destroy to the SDK while mDownjoy is set.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.util.Log;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;
import com.downjoy.LogoutListener;
import com.downjoy.ResultListener;
import com.fxlib.util.FADevice;
import com.fxlib.util.FJHttp;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NorvofenDownjoy extends NorvofenAdapter {

    private static final String NORVOFEN_LOGIN_URL = "https://netuser.sdk.example/user/platlogin";
    private static final String NORVOFEN_ORDER_URL = "https://netuser.sdk.example/order/allplat";

    private Downjoy mDownjoy = null;

    /**
     * Null until ltuserLogin succeeds; cleared on SDK login, SDK logout, logout and switchAccount.
     */
    private String mLtUserId;
    private String mLtOrderId;
    /**
     * mUmid and mToken come from the SDK login; after a server login mUmid holds the platform_uid
     * from the reply instead.
     */
    private String mUmid = null;
    private String mToken = null;
    /**
     * Read from the config key downjoy_appid, with an empty default when the key is absent.
     */
    private String mAppId = null;

    private boolean isInitSuccess;

    @Override
    protected void init(DefaultCallback callback) {
        // 从配置文件中获取当乐sdk的appId
        mAppId = PropertyUtil.getConfig(getAppContext(), "downjoy_appid", "");
        // The SDK singleton; null before init and after onDestroy or a confirmed quit.
        mDownjoy = Downjoy.getInstance();// 当乐实例化
        mDownjoy.showDownjoyIconAfterLogined(true);
        mDownjoy.setInitLocation(4);// 设置悬浮按钮位置
        mDownjoy.setLogoutListener(new LogoutListener() {

            @Override
            public void onLogoutSuccess() {
                // 当乐注销回调
                // 注销根据乐堂的用户UserId是否为null来进行操作
                if (mLtUserId != null) {
                    mLtUserId = null;
                    // Tells the base adapter the account changed, with the reason text "注销用户".
                    platformAccountSwitch("注销用户");
                }
            }

            @Override
            public void onLogoutError(String msg) {

            }
        });
        // 初始化完成，立即回调初始化结果
        isInitSuccess = true;
        callback.onCallback(10, "初始化成功", null);
    }

    @Override
    protected void platformLogin(final DefaultCallback callback) {
        if (isInitSuccess) {
            mDownjoy.openLoginDialog(getActivity(), new CallbackListener<LoginInfo>() {

                @Override
                public void callback(int status, final LoginInfo data) {
                    // Clearing the user id on a new SDK login forces a fresh ltuserLogin before
                    // any order can be created.
                    if (status == 2000 && data != null) {
                        mLtUserId = null;
                        mUmid = data.getUmid();
                        mToken = data.getToken();
                        callback.onCallback(10, "登录成功", null);
                    } else if (status == 2001 && data != null) {
                        callback.onCallback(11, "登录失败", null);
                    } else if (status == 2002 && data != null) {
                        callback.onCallback(12, "登录取消", null);
                    }
                }
            });
        } else {
            callback.onCallback(11, "未初始化", null);
        }
    }

    @Override
    protected void ltuserLogin(DefaultCallback callback) {
        // All three values must be set, so platformLogin has to succeed first.
        if (mToken != null && mAppId != null && mUmid != null) {
            try {
                JSONObject platData = new JSONObject();
                // Version "2" of plat_data carries the SDK token, umid and app id for the server
                // to verify.
                platData.put("version", "2");
                platData.put("token", mToken);
                platData.put("umid", mUmid);
                platData.put("appid", mAppId);
                HashMap<String, String> request = new HashMap<String, String>();
                request.put("app_id", getLtAppId());
                request.put("channel_id", getLtChannelId());
                request.put("uuid", FADevice.getUUID(getAppContext()));
                request.put("plat_type", getAccessPlatform());
                request.put("plat_data", platData.toString());
                String userData = FJHttp.request(NORVOFEN_LOGIN_URL, request, "post");
                JSONObject userJson = new JSONObject(userData);
                int status = userJson.getInt("status");
                switch (status) {
                    case 1:
                        mLtUserId = userJson.getJSONObject("content").getString("uid");
                        // The platform uid replaces mUmid, and platform_data is removed so the
                        // callback gets the reply without it.
                        mUmid = userJson.getJSONObject("platform_data").getString("platform_uid");
                        userJson.remove("platform_data");
                        Log.d("NorvofenAdapter", "乐堂用户ID: " + mLtUserId);
                        Log.d("NorvofenAdapter", "当乐用户ID: " + mUmid);
                        callback.onCallback(10, "登录成功", userJson);
                        break;

                    default:
                        callback.onCallback(11, "登录失败", null);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onCallback(11, "登录失败，Exception: " + e.getMessage(), null);
            }
        } else {
            callback.onCallback(11, "请先登录", null);
        }
    }

    @Override
    protected void logout(DefaultCallback callback) {
        mLtUserId = null;
        // The user id is cleared first, so if the SDK fires the logout listener it skips
        // platformAccountSwitch.
        mDownjoy.logout(getActivity());
        super.logout(callback);
    }

    @Override
    public void switchAccount() {
        // 切换账户的时候，只需要将用户的Id设置为null
        // 并在乐堂直接调用登录接口
        mLtUserId = null;
        login();
    }

    @Override
    protected void createLtOrder(DefaultCallback callback) {
        // Needs both an SDK login and a server login.
        if (mUmid == null || mLtUserId == null) {
            callback.onCallback(11, "请先登录", null);
        } else {
            try {
                JSONObject platData = new JSONObject();
                platData.put("version", "1");
                HashMap<String, String> request = new HashMap<String, String>();
                request.put("userid", mLtUserId);
                request.put("appId", (String) getNorvofenInfo().get("LtAppId"));
                request.put("instantid", (String) getNorvofenInfo().get("LtInstantId"));
                request.put("reserve", (String) getNorvofenInfo().get("LtReserve"));
                request.put("plat_type", getAccessPlatform());
                request.put("plat_data", platData.toString());
                String rdata = FJHttp.request(NORVOFEN_ORDER_URL, request, "post");
                mLtOrderId = new JSONObject(rdata).getString("orderId");
                Log.d("NorvofenAdapter", "OrderId: " + mLtOrderId);
                if (mLtOrderId != null && mLtOrderId.length() > 0) {
                    callback.onCallback(10, "订单创建成功", null);
                } else {
                    callback.onCallback(11, "订单创建失败, orderid=0", null);
                }
            } catch (Exception e) {
                // Any error, including a reply without orderId, becomes code 11 with its message.
                callback.onCallback(11, "订单创建失败，Exception: " + e.getMessage(), null);
            }
        }
    }

    @Override
    protected void platformPay(final DefaultCallback callback) {
        // MoneyAmount is in cents and the SDK takes yuan: "600" becomes 6.0; in debug builds every
        // payment is 0.1.
        float money = Float.parseFloat((String) getNorvofenInfo().get("MoneyAmount")) / 100;
        if (isDebug()) {
            money = 0.1f;
        }
        String productName = (String) getNorvofenInfo().get("ProductName");
        String body = (String) getNorvofenInfo().get("ProductDescript");
        // The order id from createLtOrder serves as the transaction number.
        String transNo = mLtOrderId;
        String ext = mAppId + "," + mLtOrderId; // 预留字段，appId与乐堂订单号以,隔开
        String zoneId = (String) getNorvofenInfo().get("LtInstantId");
        String zoneName = (String) getNorvofenInfo().get("LtInstantAlias");
        String roleId = (String) getNorvofenInfo().get("RoleId");
        String roleName = (String) getNorvofenInfo().get("RoleName");
        mDownjoy.openPaymentDialog(getActivity(), money, productName, body, transNo, ext, zoneId, zoneName, roleId, roleName, new CallbackListener<String>() {

            @Override
            public void callback(int status, String data) {
                // Only 2000, 2001 and 2002 map to pay codes; other statuses send nothing to the
                // caller.
                if (status == 2000) {
                    callback.onCallback(20, "支付成功", null);
                } else if (status == 2001) {
                    callback.onCallback(21, "支付失败", null);
                } else if (status == 2002) {
                    callback.onCallback(22, "支付取消", null);
                }
            }
        });
    }

    @Override
    public void setCommon(Map<String, String> common) {
        // The base class runs first; the role values below are then read through getNorvofenInfo.
        super.setCommon(common);

        String zoneId = (String) getNorvofenInfo().get("LtInstantId");
        String zoneName = (String) getNorvofenInfo().get("LtInstantAlias");
        String roleId = (String) getNorvofenInfo().get("RoleId");
        String roleName = (String) getNorvofenInfo().get("RoleName");
        String roleCTime = (String) getNorvofenInfo().get("roleCTime");
        // A missing or empty creation time falls back to a fixed millisecond timestamp.
        if (roleCTime == null || "".equals(roleCTime)) {
            roleCTime = "1480747870001";
        } else {
            // 秒级时间戳补齐为毫秒级
            if (roleCTime.length() <= 10) {
                // Ten or fewer digits are taken as seconds: "1480747870" becomes "1480747870000",
                // while 13-digit values pass unchanged.
                roleCTime += "000";
            }
        }

        // The level time is always this fixed value; no level change time is read from the map.
        String roleLevelTime = "1480747870001";
        String roleLevel = (String) getNorvofenInfo().get("RoleLevel");

        // Skipped before init or after destroy, when there is no SDK instance.
        if (mDownjoy != null) {
            mDownjoy.submitGameRoleData(zoneId, zoneName, roleId, roleName, roleCTime, roleLevelTime,
                    roleLevel, new ResultListener() {

                        // The submit result is ignored.
                        @Override
                        public void onResult(Object result) {
                        }
                    });
        }
    }

    @Override
    public void onResume(Activity act) {
        if (mDownjoy != null) {
            mDownjoy.resume(act);
        }
    }

    @Override
    public void onPause() {
        if (mDownjoy != null) {
            mDownjoy.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field makes the later null checks skip the SDK.
        if (mDownjoy != null) {
            mDownjoy.destroy();
            mDownjoy = null;
        }
    }

    @Override
    protected void quit(final DefaultCallback callback) {
        // Without init there is no SDK exit dialog, so code 33 is reported directly.
        if (isInitSuccess) {
            mDownjoy.openExitDialog(getActivity(), new CallbackListener<String>() {

                @Override
                public void callback(int status, String data) {
                    // On confirm the code is reported, the SDK destroyed, the activity finished
                    // and the process ended by System.exit.
                    if (2000 == status) {
                        callback.onCallback(30, "退出成功", null);
                        if (mDownjoy != null) {
                            mDownjoy.destroy();
                            mDownjoy = null;
                        }
                        getActivity().finish();
                        System.exit(0);
                    } else if (2002 == status) {
                        callback.onCallback(32, "取消退出", null);
                    }
                }
            });
        } else {
            callback.onCallback(33, "自定义退出", null);
        }
    }
}
