/*
 * Shows a dialog offering a light and a dark theme, with a check mark on the theme passed to
 * newInstance. Tapping either row dismisses the dialog and moves the check mark. It then stores
 * the choice under the "themePref" setting through RadioUtils and applies it through ThemeHelper,
 * using the same string, "light" or "dark", in every step.
 */
package com.galronor.radiovietnamonline.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.ThemeHelper;

public class ThemePickerDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Kept so that onClick can dismiss the dialog it belongs to.
     */
    Dialog themeDialog;
    LinearLayout lightThemeLayout;
    LinearLayout darkThemeLayout;
    AppCompatImageView lightCheck;
    AppCompatImageView darkCheck;

    /**
     * currentTheme is compared with "light" and "dark". Any other value shows no check mark chosen
     * by code.
     */
    public static ThemePickerDialogFragment newInstance(String currentTheme) {
        ThemePickerDialogFragment fragment = new ThemePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("loadTheme", currentTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String currentTheme  = getArguments().getString("loadTheme");
        LinearLayout themeView = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_theme, null, false);
        lightThemeLayout = (LinearLayout) themeView.findViewById(R.id.ll_action_theme1);
        darkThemeLayout = (LinearLayout) themeView.findViewById(R.id.ll_action_theme2);
        lightCheck = (AppCompatImageView) themeView.findViewById(R.id.imgCheck1);
        darkCheck = (AppCompatImageView) themeView.findViewById(R.id.imgCheck2);
        // Check marks are set before the click listeners are attached.
        showSelectedTheme(currentTheme);
        lightThemeLayout.setOnClickListener(this);
        darkThemeLayout.setOnClickListener(this);

        AlertDialog.Builder themeBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        themeBuilder.setTitle(getString(R.string.item_theme));
        themeBuilder.setView(themeView);
        themeDialog = themeBuilder.create();
        themeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        themeDialog.show();
        return themeDialog;
    }
    @Override
    public void onClick(View view) {
        // isShowing stops a second dismiss of a dialog that is already closed.
        if (themeDialog != null && themeDialog.isShowing()) {
            themeDialog.dismiss();
        }
        if (view == lightThemeLayout) {
            showSelectedTheme("light");
            // The same key and value are saved and applied, so the stored setting matches the
            // theme that is in effect.
            RadioUtils.saveStringSetting(getActivity(), "themePref", "light");
            ThemeHelper.applyTheme("light");
        } else if (view == darkThemeLayout) {
            showSelectedTheme("dark");
            RadioUtils.saveStringSetting(getActivity(), "themePref", "dark");
            ThemeHelper.applyTheme("dark");
        }
    }

    /**
     * Any value other than "light" or "dark", including null, leaves both check marks as the
     * layout or an earlier call set them.
     */
    public void showSelectedTheme(String theme) {
        if ("light".equals(theme)) {
            lightCheck.setVisibility(View.VISIBLE);
            darkCheck.setVisibility(View.INVISIBLE);
        } else if ("dark".equals(theme)) {
            lightCheck.setVisibility(View.INVISIBLE);
            darkCheck.setVisibility(View.VISIBLE);
        }
    }
}
