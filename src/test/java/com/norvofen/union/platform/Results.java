package com.norvofen.union.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.server.UnionServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** The results a game's listener gets ("code msg data"), waited for while the main looper runs. */
public class Results implements DefaultCallback {

    private static UnionServer sServer;

    /**
     * Callbacks can come from pool threads while await iterates, which a copy-on-write list
     * allows.
     */
    protected final List<String> mResults = new CopyOnWriteArrayList<String>();

    @Override
    public void onCallback(int code, String msg, JSONObject data) {
        mResults.add(code + " " + msg + (data == null ? "" : " " + data));
    }

    /** Runs what the main looper holds, where the results reach the listener. */
    public static void idle() {
        // Robolectric's main looper runs posted work only when told to, so callbacks posted there
        // arrive here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void refresh() {
        idle();
    }

    public List<String> all() {
        refresh();
        return mResults;
    }

    /** The count-th result that starts with prefix, waiting up to 10 s for it. */
    public String await(String prefix, int count) {
        // Polls every 20 ms. Each pass counts from the start of the list, so earlier matches in
        // the same test count toward count.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            for (String result : all()) {
                if (result.startsWith(prefix) && ++seen == count) {
                    return result;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no result " + prefix + " (x" + count + ") in " + mResults);
        return null;
    }

    public String await(String prefix) {
        return await(prefix, 1);
    }

    /** The results MainActivity's listener logged. */
    public static Results ofMainActivity() {
        return new Results() {
            @Override
            protected void refresh() {
                super.refresh();
                // The list is rebuilt from the log on every refresh, so results added through
                // onCallback are dropped.
                mResults.clear();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                    mResults.add(item.msg);
                }
            }
        };
    }

    /** The union server's replacement, that the JVM's proxy settings point the adapters at. */
    public static synchronized UnionServer startUnionServer() throws IOException {
        if (sServer == null) {
            // Port 0 takes any free port.
            sServer = UnionServer.start(0);
            // Proxy settings are JVM-wide and stay for all later tests.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(sServer.getPort()));
        }
        return sServer;
    }
}
