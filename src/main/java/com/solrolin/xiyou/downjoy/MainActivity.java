/*
 * Demo panel that wires eight buttons to the adapter's calls and forwards the activity lifecycle
 * to it. At start it builds the adapter class by reflection from the config's platform value. It
 * reports every callback as a log line and a toast.
 */
package com.solrolin.xiyou.downjoy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    private NorvofenAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.norvofen_activity_main);
        // Each id must be in the layout; findViewById gives null for a missing one, and the next
        // line would then throw.
        int[] buttons = {R.id.login, R.id.setCommon, R.id.switchAccount, R.id.pay,
                R.id.logout, R.id.quit, R.id.showToolbar, R.id.hideToolbar};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        // 按配置文件中的platform创建渠道适配器
        String platform = PropertyUtil.getConfig(this, "platform", "");
        try {
            // The class name is the fixed prefix plus the raw value, so "Downjoy" gives
            // com.norvofen.union.platform.NorvofenDownjoy. An empty or unknown value, a class
            // without a public no-arg constructor, or a class that is not a NorvofenAdapter (the
            // cast is inside the try) ends start-up with IllegalStateException.
            mAdapter = (NorvofenAdapter) Class.forName("com.norvofen.union.platform.Norvofen" + platform).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("不支持的渠道: " + platform, e);
        }
        // The adapter must exist and be inited here before any click, because every button calls
        // it.
        mAdapter.init(this, new DefaultCallback() {
            @Override
            public void onCallback(final int code, final String msg, final JSONObject data) {
                // 回调可能来自工作线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is appended only when present. MainActivityTest reads these
                        // lines back through the "MainActivity" log tag.
                        Log.d(TAG, code + " " + msg + (data == null ? "" : " " + data));
                        Toast.makeText(MainActivity.this, code + " " + msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login) {
            mAdapter.login();
        } else if (id == R.id.setCommon) {
            HashMap<String, String> role = new HashMap<String, String>();
            role.put("LtAppId", "1001");
            role.put("LtInstantId", "1");
            role.put("LtReserve", "demo");
            role.put("LtInstantAlias", "一区");
            role.put("RoleId", "10001");
            role.put("RoleName", "测试角色");
            role.put("RoleLevel", "1");
            // Given in seconds; MainActivityTest expects the channel to receive 1480747870000.
            role.put("roleCTime", "1480747870");
            mAdapter.setCommon(role);
        } else if (id == R.id.switchAccount) {
            mAdapter.switchAccount();
        } else if (id == R.id.pay) {
            HashMap<String, String> product = new HashMap<String, String>();
            // The channel receives this divided by 100: MainActivityTest expects 6.0 from "600".
            product.put("MoneyAmount", "600");
            product.put("ProductName", "元宝");
            product.put("ProductDescript", "60元宝");
            mAdapter.pay(product);
        } else if (id == R.id.logout) {
            mAdapter.logout();
        } else if (id == R.id.quit) {
            mAdapter.quit();
        } else if (id == R.id.showToolbar) {
            mAdapter.showToolbar();
        } else if (id == R.id.hideToolbar) {
            mAdapter.hideToolbar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter is told before the activity's own onDestroy runs.
        mAdapter.onDestroy();
        super.onDestroy();
    }
}
