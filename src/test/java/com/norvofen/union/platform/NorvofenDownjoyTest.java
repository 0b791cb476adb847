/*
 * Unit tests for NorvofenDownjoy on a plain Activity. They check the role create time that the
 * Downjoy singleton records from setCommon, and the default anti-addiction answer.
 */
package com.norvofen.union.platform;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.downjoy.Downjoy;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorvofenDownjoyTest {

    private NorvofenDownjoy mDownjoy;
    private Results mResults;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mDownjoy = new NorvofenDownjoy();
        mResults = new Results();
        mDownjoy.init(activity, mResults);
    }

    @Test
    public void roleCreateTimeIsSentInMilliseconds() {
        // A missing time gives 1480747870001, a 13-digit value passes through unchanged, and a
        // 10-digit value in seconds gains three zeros.
        assertEquals("1480747870001", roleCTimeFor(null));
        assertEquals("1500000000123", roleCTimeFor("1500000000123"));
        assertEquals("1500000000000", roleCTimeFor("1500000000"));
    }

    @Test
    public void antiAddictionIsUnknownForAChannelThatOffersNone() {
        mDownjoy.antiAddictionQuery();
        // The trailing space keeps codes 30 to 33 from matching.
        assertEquals("3 未知用户", mResults.await("3 "));
    }

    private String roleCTimeFor(String roleCTime) {
        Map<String, String> role = new HashMap<String, String>();
        role.put("RoleId", "10001");
        // setCommon merges, so each call only replaces roleCTime; RoleId from the earlier calls
        // stays.
        role.put("roleCTime", roleCTime);
        mDownjoy.setCommon(role);
        // Index 4 is roleCTime, in the order submitGameRoleData takes its arguments.
        return Downjoy.getInstance().getRoleData()[4];
    }
}
