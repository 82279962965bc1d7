/*
 * Lets a row ask its host to open a recording's menu on a long press.
 */
package com.galronor.radiovietnamonline.listener;

import android.view.View;

public interface OnSongLongClickListener {
    /**
     * Opens the menu for the recording at position, anchored to v.
     */
    void showSongMenu(View v, int position);
}
