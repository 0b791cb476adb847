/*
 * Tests MainActivity end to end with the configured Downjoy adapter, the Downjoy singleton and the
 * local union server. Results.ofMainActivity rebuilds its list from the "MainActivity" log lines
 * on each check. Before a click, a test sets the next Downjoy status to choose the channel's
 * answer.
 */
package com.solrolin.xiyou.downjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.downjoy.Downjoy;
import com.norvofen.union.platform.Results;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The panel as shipped: the Downjoy channel, through the stand-in SDK and the union server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private Results mResults;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so its init and login requests already go through
        // the proxy.
        Results.startUnionServer();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mResults = Results.ofMainActivity();
    }

    @Test
    public void startShowsThePanelAndInitsTheConfiguredChannel() {
        Button login = mActivity.findViewById(R.id.login);
        assertNotNull(login);
        assertEquals("登录", login.getText().toString());
        assertNotNull(mActivity.findViewById(R.id.hideToolbar));
        // Init gives 10, both in the log and as the latest toast.
        assertEquals("10 初始化成功", mResults.await("10"));
        assertEquals("10 初始化成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginGivesTheUnionUser() throws Exception {
        click(R.id.login);

        String result = mResults.await("10 登录成功");
        JSONObject user = new JSONObject(result.substring("10 登录成功 ".length()));
        assertFalse(user.getJSONObject("content").getString("uid").isEmpty());
        // Unlike the Demo channel, this user JSON has no platform_data.
        assertFalse(user.has("platform_data"));
    }

    @Test
    public void loginCancelledInTheChannel() {
        // This status holds for one login dialog only, then goes back to success.
        Downjoy.getInstance().setNextLoginStatus(Downjoy.STATUS_CANCEL);
        click(R.id.login);
        assertEquals("12 登录取消", mResults.await("12"));
    }

    @Test
    public void payGoesToTheChannelInYuanAndIsPaidOnlyWhenTheChannelSaysSo() {
        loginWithRole();

        click(R.id.pay);
        // The payment status defaults to fail, so the first pay gives the channel's "21 支付失败". The
        // amount "600" arrives as 6.0.
        assertEquals("21 支付失败", mResults.await("21"));
        assertEquals(6.0f, Downjoy.getInstance().getPaymentMoney(), 0f);

        // Each status set here holds for one payment dialog, then goes back to fail.
        Downjoy.getInstance().setNextPaymentStatus(Downjoy.STATUS_SUCCESS);
        click(R.id.pay);
        assertEquals("20 支付成功", mResults.await("20"));

        Downjoy.getInstance().setNextPaymentStatus(Downjoy.STATUS_CANCEL);
        click(R.id.pay);
        assertEquals("22 支付取消", mResults.await("22"));
    }

    @Test
    public void logoutEndsTheSessionForPay() {
        loginWithRole();

        click(R.id.logout);
        assertEquals("40 注销成功", mResults.await("40"));
        click(R.id.pay);
        assertEquals("21 请先登录", mResults.await("21"));
        // The game's own logout gives 40 only; 41 is kept for sign-outs made on the channel side.
        assertFalse(mResults.all().toString().contains("41"));
    }

    @Test
    public void switchAccountLogsInAgain() {
        click(R.id.login);
        mResults.await("10 登录成功");

        click(R.id.switchAccount);
        // switchAccount logs in again, so the second "10 登录成功" is awaited.
        mResults.await("10 登录成功", 2);
    }

    @Test
    public void roleDataReachesTheChannel() {
        click(R.id.setCommon);
        // The order is zone id, zone name, role id, role name, create time, level time and level.
        // 1480747870 seconds becomes 1480747870000, and the level time comes out as that value
        // plus 1.
        assertArrayEquals(new String[]{"1", "一区", "10001", "测试角色", "1480747870000", "1480747870001", "1"},
                Downjoy.getInstance().getRoleData());
    }

    @Test
    public void channelLogoutReachesTheGameOnlyWhenLoggedIn() {
        click(R.id.login);
        mResults.await("10 登录成功");

        // A channel-side sign-out reaches the game as 41. A second one, made while signed out,
        // must add no second 41.
        Downjoy.getInstance().logout(mActivity);
        assertEquals("41 注销用户", mResults.await("41"));
        Downjoy.getInstance().logout(mActivity);
        assertEquals(1, count("41"));
    }

    @Test
    public void quitCancelledInTheChannel() {
        Downjoy.getInstance().setNextExitStatus(Downjoy.STATUS_CANCEL);
        click(R.id.quit);
        assertEquals("32 取消退出", mResults.await("32"));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheChannel() {
        Downjoy downjoy = Downjoy.getInstance();
        // setup() has already resumed the activity, so the adapter has passed the resume on to
        // Downjoy.
        assertTrue(downjoy.isResumed());
        mController.pause();
        assertFalse(downjoy.isResumed());
        mController.resume();
        assertTrue(downjoy.isResumed());
        mController.pause().stop().destroy();
        assertTrue(downjoy.isDestroyed());
    }

    private void loginWithRole() {
        click(R.id.login);
        mResults.await("10 登录成功");
        click(R.id.setCommon);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idles so that callbacks and toasts the click posted have run before any check.
        Results.idle();
    }

    private int count(String prefix) {
        int count = 0;
        for (String result : mResults.all()) {
            if (result.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }
}
