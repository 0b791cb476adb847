/*
 * Simulates a channel SDK with local dialogs and three HTTP posts so the adapter's login, order
 * and pay flow can run without a real channel. platformLogin asks for a user name, ltuserLogin
 * posts it to the login server to get a user id, createLtOrder posts that id to get an order id,
 * and platformPay asks for an amount and posts everything to a notify endpoint. The fields
 * mUserName, mLtUserId and mLtOrderId carry state between these steps, so the calls must run in
 * that order; ltuserLogin and createLtOrder report code 11 when the earlier field is still null.
 * Results go to each DefaultCallback as codes 10-12 for init and login, 20-22 for pay and 30-33
 * for quit.
 */
package com.norvofen.union.platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fxlib.util.FAApk;
import com.fxlib.util.FADevice;
import com.fxlib.util.FJHttp;
import com.fxlib.util.FJThread;
import com.norvofen.union.common.DefaultCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class NorvofenDemo extends NorvofenAdapter {

    private static final String NORVOFEN_LOGIN_URL = "https://netuser.sdk.example/user/platlogin";
    private static final String NORVOFEN_ORDER_URL = "https://netuser.sdk.example/order/allplat";
    private static final String NORVOFEN_CALLBACK_URL = "https://netuser.sdk.example/charge_demo/notify";

    /**
     * Set by createLtOrder and sent as lt_orderid by the background pay request.
     */
    private String mLtOrderId;
    /**
     * Holds the callback of the latest platformPay call, so the dialog buttons and the worker
     * thread report to it; each new platformPay call replaces it.
     */
    private DefaultCallback mPayCallback;
    /**
     * Null until the login dialog is confirmed, which is what ltuserLogin checks; after a server
     * login it holds the platform_uid from the reply instead of the typed text.
     */
    String mUserName; // 用户Demo账号
    /**
     * Cleared by switchAccount and logout; createLtOrder refuses to run while it is null.
     */
    String mLtUserId = null; // 用户的LTUserId，来自发行SDK后台

    /**
     * Only init sets this; platformLogin reports code 11 until then.
     */
    private boolean isInitSuccess = false;

    @Override
    protected void init(DefaultCallback callback) {
        // Init has nothing to load, so it succeeds at once on the calling thread.
        isInitSuccess = true;
        callback.onCallback(10, "初始化成功", null);
    }

    @Override
    protected void platformLogin(final DefaultCallback callback) {
        if (isInitSuccess) {
            // Density converts dp to pixels: 10 dp on a screen with density 2.0 gives 20 px, and
            // the int cast drops any fraction.
            final float density = getActivity().getResources().getDisplayMetrics().density;
            final LinearLayout main = new LinearLayout(getActivity());
            // FILL_PARENT is the older name of MATCH_PARENT, so the row spans the dialog.
            main.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            final int padding = (int) (10 * density);
            main.setPadding(padding, padding, padding, padding);
            main.setOrientation(LinearLayout.HORIZONTAL);
            TextView text = new TextView(getActivity());
            text.setText("用户名：");
            main.addView(text,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            // The field takes the full remaining width beside the label.
            final EditText edit = new EditText(getActivity());
            edit.setHint("用户名为admin0~admin9");
            main.addView(edit,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so back or an outside touch cannot close the dialog without one of
            // the two buttons firing a callback.
            builder.setCancelable(false);
            builder.setTitle("用户登录：");
            builder.setView(main);
            builder.setPositiveButton("登陆",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // An empty field yields an empty string, not null, so ltuserLogin's
                            // null check still lets it through.
                            mUserName = edit
                                    .getText().toString().trim();
                            // Success is reported without any server contact; the name is only
                            // checked later by ltuserLogin.
                            callback.onCallback(10, "登录成功", null);
                        }
                    });
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            callback.onCallback(12, "登录取消", null);
                        }
                    });
            builder.show();
        } else {
            // Reached when init has not run on this instance.
            callback.onCallback(11, "未初始化", null);
        }
    }

    @Override
    protected void ltuserLogin(DefaultCallback callback) {
        if (mUserName == null) {
            callback.onCallback(11, "请先登录", null);
        } else {
            try {
                // plat_data travels as a JSON string inside the form fields, holding version "1"
                // and the typed user name.
                JSONObject platData = new JSONObject();
                platData.put("version", "1");
                platData.put("user_name", mUserName);
                HashMap<String, String> request = new HashMap<String, String>();
                request.put("app_id", getLtAppId());
                request.put("channel_id", getLtChannelId());
                request.put("uuid", FADevice.getUUID(getAppContext()));
                request.put("plat_type", getAccessPlatform());
                request.put("plat_data", platData.toString());
                // The reply is parsed as JSON; a non-JSON reply throws and ends in the catch block
                // as a failure.
                String userData = FJHttp.request(NORVOFEN_LOGIN_URL, request, "post");
                JSONObject userJson = new JSONObject(userData);
                int status = userJson.getInt("status");
                // Only status 1 counts as success; any other value becomes code 11.
                switch (status) {
                    case 1:
                        // content.uid becomes the user id and platform_data.platform_uid replaces
                        // the user name; a missing key throws JSONException and goes to the catch
                        // block.
                        mLtUserId = userJson.getJSONObject("content").getString("uid");
                        mUserName = userJson.getJSONObject("platform_data").getString("platform_uid");
                        Log.d("NorvofenAdapter", "乐堂用户ID: " + mLtUserId);
                        Log.d("NorvofenAdapter", "Demo用户ID: " + mUserName);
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
        }
    }

    @Override
    protected void antiAddictionQuery(DefaultCallback callback) {
        // Demo渠道不提供防沉迷
        callback.onCallback(3, "未知用户", null);
    }

    @Override
    public void switchAccount() {
        // Clearing the user id makes createLtOrder refuse until login runs again; mUserName is
        // kept.
        mLtUserId = null;
        login();
    }

    @Override
    protected void logout(DefaultCallback callback) {
        // Clears the user id before the inherited logout so no later order uses the old account.
        mLtUserId = null;
        super.logout(callback);
    }

    @Override
    protected void createLtOrder(DefaultCallback callback) {
        // Requires a completed ltuserLogin, since the order is tied to that user id.
        if (mLtUserId == null) {
            callback.onCallback(11, "请先登录", null);
        } else {
            try {
                HashMap<String, String> reqData = new HashMap<String, String>();
                reqData.put("userid", mLtUserId);
                // Values from getNorvofenInfo are cast to String; a value of another type throws
                // ClassCastException, which the catch block reports as failure.
                reqData.put("appId", (String) getNorvofenInfo().get("LtAppId"));
                reqData.put("instantid", (String) getNorvofenInfo().get("LtInstantId"));
                reqData.put("reserve", (String) getNorvofenInfo().get("LtReserve"));
                JSONObject platData = new JSONObject();
                platData.put("version", "1");
                // Here plat_data carries only the version; plat_type is a separate form field.
                reqData.put("plat_type", getAccessPlatform());
                reqData.put("plat_data", platData.toString());
                String rdata = FJHttp.request(NORVOFEN_ORDER_URL, reqData, "post");
                // A reply without orderId throws in getString and reaches the catch block, so the
                // else branch below only handles an empty id.
                mLtOrderId = new JSONObject(rdata).getString("orderId");
                Log.d("NorvofenAdapter", "ltUserId: " + mLtUserId);
                Log.d("NorvofenAdapter", "orderId: " + mLtOrderId);
                if (mLtOrderId != null && mLtOrderId.length() > 0) {
                    callback.onCallback(10, "订单创建成功", null);
                } else {
                    callback.onCallback(11, "订单创建失败, orderid=0", null);
                }
            } catch (Exception e) {
                callback.onCallback(11, "订单创建失败", null);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void platformPay(final DefaultCallback callback) {
        // Stored before any thread hop so the dialog buttons and the worker thread share the same
        // callback.
        mPayCallback = callback;
        // Dialogs must be built on the UI thread; from any other thread the method re-posts itself
        // to the main handler and returns, and that rerun takes the else branch.
        if (!FAApk.isUiThread()) {
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    platformPay(callback);
                }
            });
        } else {
            final float density = getActivity().getResources().getDisplayMetrics().density;
            final LinearLayout main = new LinearLayout(getActivity());
            main.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            final int padding = (int) (10 * density);
            main.setPadding(padding, padding, padding, padding);
            main.setOrientation(LinearLayout.HORIZONTAL);
            TextView text = new TextView(getActivity());
            text.setText("支付金额：");
            main.addView(text,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            final EditText edit = new EditText(getActivity());
            edit.setHint("单位：分");
            // A number keyboard limits typing, but the field can still be empty.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefills the amount, in cents, from the MoneyAmount entry of the info map.
            edit.setText((CharSequence) getNorvofenInfo().get("MoneyAmount"));
            main.addView(edit,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle("确认支付：");
            builder.setView(main);
            builder.setPositiveButton("支付",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                            int which) {
                            int money;
                            try {
                                // The text is read as cents, so "600" means 600 cents; empty text
                                // or a value past the int range, such as "99999999999", throws
                                // NumberFormatException and becomes 0.
                                money = Integer.parseInt(edit
                                        .getText().toString().trim());
                            } catch (NumberFormatException e) {
                                // 空或非法输入按金额不正确处理
                                money = 0;
                            }
                            // Zero or less shows a message and sends no request.
                            if (money <= 0) {
                                new AlertDialog.Builder(getActivity()).setMessage("支付金额不正确").setPositiveButton("确定", null).show();
                            } else {
                                requestServer(money);
                            }
                        }

                        // onClick runs on the UI thread, so the HTTP call moves to a cached pool
                        // thread.
                        private void requestServer(final int money) {
                            FJThread.getCachedPool().execute(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        HashMap<String, String> reqData = new HashMap<String, String>();
                                        reqData.put("user_name", mUserName);
                                        reqData.put("lt_userid", mLtUserId);
                                        reqData.put("money", "" + money);
                                        reqData.put("lt_orderid", mLtOrderId);
                                        // The platform order id is the current time in
                                        // milliseconds.
                                        reqData.put("platform_orderid", "" + System.currentTimeMillis());
                                        String rdata = FJHttp.request(NORVOFEN_CALLBACK_URL, reqData, "post");
                                        // Only the exact reply text "success" counts; any other
                                        // text, including the same word with spaces, is a failure.
                                        if ("success".equals(rdata)) {
                                            // This callback runs on the pool thread, not the UI
                                            // thread.
                                            mPayCallback.onCallback(20, "支付成功", null);
                                        } else {
                                            mPayCallback.onCallback(21, "支付失败", null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mPayCallback.onCallback(21, "支付失败，Exception: " + e.getMessage(), null);
                                    }
                                }
                            });
                        }
                    });

            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Code 22 tells the caller the player cancelled the payment.
                            mPayCallback.onCallback(22, "支付取消", null);
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void quit(final DefaultCallback callback) {
        // Same UI thread hop as platformPay: rerun on the main handler when called from elsewhere.
        if (!FAApk.isUiThread()) {
            FAApk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    quit(callback);
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("选择退出结果：").setIcon(android.R.drawable.ic_dialog_info);
            // Each entry's index maps to a code: 0 gives 30, 1 gives 31, 2 gives 32, 3 gives 33.
            final String[] type = {"退出成功", "退出失败", "退出取消", "自定义退出"};
            // Index 0 starts highlighted, but a callback fires only when an item is tapped.
            builder.setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            callback.onCallback(30, "退出成功", null);
                            // Only the success choice also finishes the activity.
                            getActivity().finish();
                            break;
                        case 1:
                            callback.onCallback(31, "退出失败", null);
                            break;
                        case 2:
                            callback.onCallback(32, "退出取消", null);
                            break;
                        case 3:
                            callback.onCallback(33, "自定义退出", null);
                            break;
                        default:
                            break;
                    }
                    // The dialog closes after any choice.
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    public void showToolbar() {
        // The toolbar is simulated with a toast.
        printToast("显示工具条");
    }

    @Override
    public void hideToolbar() {
        printToast("隐藏工具条");
    }
}
