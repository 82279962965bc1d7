/*
 * Gives JavaScript in a WebView one entry point. callAPI either opens the alarm details screen
 * with a timer pre-filled from an @-separated string, or opens the parameter as a URL through an
 * ACTION_VIEW intent. Null arguments do nothing.
 */
package com.galronor.radiovietnamonline.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class WebAppBridge {
    Context context;

    WebAppBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void callAPI(String functionName, String params)
    {
        Intent intent;
        if (functionName == null || params == null)
        {
            return;
        }

        // TIMER expects five @-separated fields, the first four integers. For example,
        // "7@30@8@0@News" gives radioH 7, radioM 30, radioHS 8, radioMS 0 and radioNm "News". The
        // timer id passed is -1.
        if ("TIMER".equals(functionName))
        {
            intent = new Intent(context, AlarmDetailsActivity.class);
            intent.putExtra("id_set_timer", -1L);
            intent.putExtra("radioH", Integer.parseInt(params.split("@")[0]));
            intent.putExtra("radioM", Integer.parseInt(params.split("@")[1]));
            intent.putExtra("radioHS", Integer.parseInt(params.split("@")[2]));
            intent.putExtra("radioMS", Integer.parseInt(params.split("@")[3]));
            intent.putExtra("radioNm", params.split("@")[4]);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With no component and no selector, the intent is resolved only by its action, data
            // and BROWSABLE category.
            intent.setComponent(null);
            intent.setSelector(null);
        }
        context.startActivity(intent);
    }
}
