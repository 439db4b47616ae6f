package com.umeng.socialize.a;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.ccg.ActionInfo;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;

/**
 * Registers a single action, "col_apl", for the "share" module: getSupportAction lists it,
 * getSwitchState reports it enabled only when UMShareAPI.getSmartEnableFlag() is true, and
 * onCommand hands its JSONObject payload to j.a.
 */
public class e implements ActionInfo {


    public static boolean a = false;
    private static final String b = "Action";

    public e() {
    }

    @Override
    public String[] getSupportAction(Context context) {
        return new String[]{"col_apl"};
    }

    @Override
    public boolean getSwitchState(Context context, String s) {
        if (TextUtils.equals(s, "col_apl")) {
            return UMShareAPI.getSmartEnableFlag();
        }
        return false;
    }

    @Override
    public void onCommand(Context context, String s, Object o) {
        try {
            // Other actions, non-JSONObject payloads and calls where UMUtils.isMainProgress is
            // false are dropped; any Throwable is swallowed, so the caller never sees a failure.
            if (TextUtils.equals(s, "col_apl")) {
                if (o instanceof JSONObject) {
                    if (!UMUtils.isMainProgress(context)) {
                        return;
                    }
                    j.a((JSONObject) o);
                }
            }
        } catch (Throwable th) {
            // errors are ignored
        }
    }

    @Override
    public String getModule(Context context) {
        return "share";
    }
}
