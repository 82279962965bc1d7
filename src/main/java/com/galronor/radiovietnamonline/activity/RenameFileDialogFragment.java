/*
 * Builds a rename dialog from a layout with its own Save and Cancel buttons rather than the
 * AlertDialog's buttons, so Save can leave the dialog open on empty input. The path and current
 * name travel in the fragment's arguments, which survive recreation. On Save the new base name is
 * joined to the file's kept suffix and the file is renamed in its own folder; only a rename that
 * succeeds notifies the target fragment.
 */
package com.galronor.radiovietnamonline.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.galronor.radiovietnamonline.R;

import java.io.File;

/**
 * Renames a recording. Only the name before the first "@" changes; the "@date time.mp3" part that
 * Mp3Recorder wrote stays. A successful rename is reported to the target fragment with RESULT_OK.
 */
public class RenameFileDialogFragment extends DialogFragment {

    /**
     * The id is not kept: the path alone names the file.
     */
    public static RenameFileDialogFragment newRenameDialog(long id, String filePath, String name) {
        RenameFileDialogFragment fragment = new RenameFileDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RenamePath", filePath);
        bundle.putString("RenameName", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String filePath = getArguments().getString("RenamePath");
        LinearLayout layout = (LinearLayout) requireActivity().getLayoutInflater().inflate(R.layout.fragment_rename, null, false);
        final EditText nameInput = layout.findViewById(R.id.txtRenameFile);
        nameInput.setText(getArguments().getString("RenameName"));
        layout.findViewById(R.id.btnCancelRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.findViewById(R.id.btnSaveRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "/" and "@" would change the folder or the split of the list name, so they become
                // "-" as in Mp3Recorder.
                String name = nameInput.getText().toString().trim().replace("/", "-").replace("@", "-");
                // An empty name, including one made only of spaces, returns without dismissing, so
                // the dialog stays open.
                if (name.isEmpty()) return;
                File file = new File(filePath);
                String oldName = file.getName();
                String suffix = oldName.contains("@") ? oldName.substring(oldName.indexOf('@')) : ".mp3";
                if (file.renameTo(new File(file.getParentFile(), name + suffix))) {
                    // The caller must have set a target fragment; a failed rename skips this but
                    // still dismisses the dialog.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                }
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.menu_rename);
        return builder.setView(layout).create();
    }
}
