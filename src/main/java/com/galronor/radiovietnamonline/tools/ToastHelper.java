/*
 * Swaps the view of a standard toast for a plain TextView, so its colours come from the arguments
 * and not from the system toast style. The caller still has to call show.
 */
package com.galronor.radiovietnamonline.tools;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    /**
     * Builds, without showing, a toast of text in textColor on backgroundColor.
     */
    public static Toast makeToast(Context context, String text, int backgroundColor, int textColor, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView view = new TextView(context);
        // 12 dp of padding on every side, converted by RadioUtils.dpToPx and truncated to whole
        // pixels by the int cast.
        int padding = (int) RadioUtils.dpToPx(context, 12);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(backgroundColor);
        view.setTextColor(textColor);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
