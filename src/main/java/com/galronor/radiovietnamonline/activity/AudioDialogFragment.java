/*
 * Shows a dialog with a single switch for the "RADIO_PRIORITY" setting. The caller passes the
 * current value through newInstance, and the switch starts on for "0". Each tap saves the new
 * value at once and shows a toast, so the dialog has no confirm or cancel step.
 */
package com.galronor.radiovietnamonline.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.ToastHelper;

public class AudioDialogFragment extends DialogFragment implements View.OnClickListener {
    private Dialog dialog;
    private SwitchCompat audioSwitch;

    /**
     * The value goes into the arguments bundle under "scAudio", which the framework restores when
     * it re-creates the fragment.
     */
    public static AudioDialogFragment newInstance(final String param) {
        AudioDialogFragment fragment = new AudioDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scAudio", param);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String scAudio = getArguments().getString("scAudio");
        LinearLayout layout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_audio, null, false);
        audioSwitch = layout.findViewById(R.id.scAudio);
        audioSwitch.setOnClickListener(this);
        // Any value other than "0", null included, leaves the switch off.
        audioSwitch.setChecked("0".equals(scAudio));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.MyAlertDialogStyle);
        builder.setTitle(this.getString(R.string.item_audio));
        dialog = builder.setView(layout).create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v == audioSwitch) {
            // Checked saves "0" and unchecked saves "1", the same mapping onCreateDialog reads
            // back.
            RadioUtils.saveStringSetting(this.getActivity(), "RADIO_PRIORITY", audioSwitch.isChecked() ? "0" : "1");
            ToastHelper.makeToast(this.getActivity(), this.getString(R.string.audio_msg), this.getResources().getColor(R.color.message_green), this.getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT).show();
        }
    }
}
