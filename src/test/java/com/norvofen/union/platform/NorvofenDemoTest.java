/*
 * Tests the Demo channel adapter against the local union server. Robolectric builds MainActivity
 * only to get an Activity. Each test then drives its own NorvofenDemo, inited with a Results
 * listener, through the dialogs it shows, clicking buttons through shadows. Results are "code msg
 * data" strings, awaited while the main looper is idled. Dialogs are found as the latest
 * AlertDialog shown.
 */
package com.norvofen.union.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrolin.xiyou.downjoy.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Demo channel, inited on the panel as MainActivity inits the configured one. */
@RunWith(RobolectricTestRunner.class)
public class NorvofenDemoTest {

    private MainActivity mActivity;
    private NorvofenDemo mDemo;
    private Results mResults;

    @Before
    public void setUp() throws Exception {
        // Starts the server at most once per JVM and points the HTTPS proxy at it, before any
        // adapter makes a request.
        Results.startUnionServer();
        // setup() also inits MainActivity's own configured adapter; that adapter's results go to
        // the log, not to mResults.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mDemo = new NorvofenDemo();
        mResults = new Results();
        mDemo.init(mActivity, mResults);
    }

    @Test
    public void loginWithADemoAccountGivesTheUnionUser() throws Exception {
        login("admin3");

        String result = mResults.await("10 登录成功");
        // After the prefix comes the server's user JSON: status 1, a non-empty content.uid, and
        // platform_data.platform_uid equal to the name typed.
        JSONObject user = new JSONObject(result.substring("10 登录成功 ".length()));
        assertEquals(1, user.getInt("status"));
        assertFalse(user.getJSONObject("content").getString("uid").isEmpty());
        assertEquals("admin3", user.getJSONObject("platform_data").getString("platform_uid"));
    }

    @Test
    public void loginIsRefusedForOtherNamesAndCanBeCancelled() {
        login("guest");
        assertEquals("11 登录失败", mResults.await("11"));
        login("");
        // A count of 2 skips the 11 left over from "guest", so this waits for the second failure.
        assertEquals("11 登录失败", mResults.await("11", 2));

        mDemo.login();
        // The negative button of the login dialog gives 12.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("12 登录取消", mResults.await("12"));
    }

    @Test
    public void payIsConfirmedAndPaidOnlyOnTheServersAnswer() throws Exception {
        loginWithRole();

        AlertDialog dialog = pay("600");
        assertEquals("600", input(dialog).getText().toString());
        synchronized (Results.startUnionServer()) { // the server answers no request while this holds it
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertFalse(mResults.all().toString().contains("20 "));
        }
        // No 20 arrived while the server was held, so the payment waited for the server's answer.
        // After release, the first result starting with "2" must be 20.
        assertEquals("20 支付成功", mResults.await("2"));
    }

    @Test
    public void payOfNoAmountIsRefusedOnTheDialog() {
        loginWithRole();

        // Each amount gets a fresh dialog. Both 0 and empty give an error dialog with this
        // message, and no 20 ever arrives.
        for (String money : new String[]{"0", ""}) {
            AlertDialog dialog = pay("600");
            input(dialog).setText(money);
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals("支付金额不正确", shadowOf(latestDialog()).getMessage().toString());
        }
        assertFalse(mResults.all().toString().contains("20 "));
    }

    @Test
    public void payCanBeCancelled() {
        loginWithRole();

        click(pay("600"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("22 支付取消", mResults.await("22"));
    }

    @Test
    public void payBeforeLoginFailsAtTheOrder() {
        mDemo.pay(product("600"));
        // With no session the order fails, and NorvofenAdapter.pay turns that into 21.
        assertEquals("21 请先登录", mResults.await("21"));
    }

    @Test
    public void logoutEndsTheSessionForPay() {
        loginWithRole();

        mDemo.logout();
        assertEquals("40 注销成功", mResults.await("40"));
        mDemo.pay(product("600"));
        assertEquals("21 请先登录", mResults.await("21"));
    }

    @Test
    public void switchAccountShowsTheLoginAgain() {
        login("admin1");
        mResults.await("10 登录成功");
        Dialog first = latestDialog();

        mDemo.switchAccount();
        // switchAccount shows a new login dialog and ends the session, so the pay that follows
        // fails at the order.
        assertNotSame(first, latestDialog());
        assertTrue(latestDialog().isShowing());
        mDemo.pay(product("600"));
        assertEquals("21 请先登录", mResults.await("21"));
    }

    @Test
    public void quitFromAWorkerThreadShowsTheChoiceAndFinishes() throws Exception {
        // quit is called off the main thread, so its dialog is posted to the main looper; idle
        // runs it before the dialog is read.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                mDemo.quit();
            }
        });
        worker.start();
        worker.join();
        Results.idle();

        // Item 0 gives 30 and finishes the activity.
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("30 退出成功", mResults.await("30"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void quitsOtherChoicesKeepTheGame() {
        String[] expected = {"31 退出失败", "32 退出取消", "33 自定义退出"};
        for (int i = 0; i < expected.length; i++) {
            mDemo.quit();
            // Items 1 to 3 give 31, 32 and 33 in turn. The first two characters, such as "31",
            // serve as the await prefix. None of them finishes the activity.
            shadowOf(latestDialog()).clickOnItem(i + 1);
            assertEquals(expected[i], mResults.await(expected[i].substring(0, 2)));
        }
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void toolbarIsShownAndHidden() {
        mDemo.showToolbar();
        // The toast is posted; idle runs it before its text is read.
        Results.idle();
        assertEquals("显示工具条", ShadowToast.getTextOfLatestToast());
        mDemo.hideToolbar();
        Results.idle();
        assertEquals("隐藏工具条", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void antiAddictionIsUnknown() {
        mDemo.antiAddictionQuery();
        // The trailing space keeps codes 30 to 33 from matching.
        assertEquals("3 未知用户", mResults.await("3 "));
    }

    private void login(String userName) {
        mDemo.login();
        AlertDialog dialog = latestDialog();
        input(dialog).setText(userName);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private void loginWithRole() {
        // admin5 is an accepted name. The role map carries only the three Lt keys that pay's order
        // uses here.
        login("admin5");
        mResults.await("10 登录成功");
        Map<String, String> role = new HashMap<String, String>();
        role.put("LtAppId", "1001");
        role.put("LtInstantId", "1");
        role.put("LtReserve", "demo");
        mDemo.setCommon(role);
    }

    private static Map<String, String> product(String money) {
        Map<String, String> product = new HashMap<String, String>();
        product.put("MoneyAmount", money);
        product.put("ProductName", "元宝");
        product.put("ProductDescript", "60元宝");
        return product;
    }

    // The pay dialog, shown on the main thread once the order is made
    private AlertDialog pay(String money) {
        // The pay dialog appears only after the order answer comes back on a pool thread. The loop
        // idles the looper for up to 10 s until the count of shown dialogs grows; on timeout it
        // returns an older dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        mDemo.pay(product(money));
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getShownDialogs().size() == shown && System.currentTimeMillis() < end) {
            Results.idle();
            Thread.yield();
        }
        return latestDialog();
    }

    // The dialog's only EditText: the user name or the amount
    private static EditText input(AlertDialog dialog) {
        // Takes child 1 of the dialog's custom view to be the EditText, which depends on how
        // NorvofenDemo builds that view.
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that callbacks and dialogs the click posted run before the test goes on.
        Results.idle();
    }
}
