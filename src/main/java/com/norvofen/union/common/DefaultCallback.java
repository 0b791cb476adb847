/*
 * Interface through which results reach the caller: a code, a message and optional JSON data.
 */
package com.norvofen.union.common;

import org.json.JSONObject;

public interface DefaultCallback {

    void onCallback(int code, String msg, JSONObject data);
}
