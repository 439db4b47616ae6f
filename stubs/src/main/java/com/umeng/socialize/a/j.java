// Stand-in for Umeng share's internal class com.umeng.socialize.a.j (not served by any registry):
// the handler that the project's own com.umeng.socialize.a.e hands a "col_apl" command to. The
// stand-in collects nothing; it only logs that the command arrived.
package com.umeng.socialize.a;

import android.util.Log;

import org.json.JSONObject;

public class j {
    private j() {
    }

    public static void a(JSONObject command) {
        Log.d("UMShare", "col_apl command ignored: " + command);
    }
}
