/*
 * Builds the "more" menu from fixed rows wired in onCreateView, plus rows that loadActionItems
 * adds from a JSON list stored under "ActionMoreNew" and, when the app is not up to date, an
 * update row. onClick first compares the clicked view with each fixed row. If none matches, it
 * goes by tag: "AppUpdateNew" opens the store, and any other tag is parsed as link@text@version.
 * Each JSON row shows a dot until its current version matches the one saved at its last click,
 * which is stored in settings under a hashed key. Showing the download folder first passes through
 * the storage permission check.
 */
package com.galronor.radiovietnamonline.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.tools.ToastHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so the flag is shared by every instance. setPaused runs from onDestroy and setResumed from
     * onResume.
     */
    private static boolean resumed;

    /**
     * Application context, also cast to Common for app-wide state such as the current station and
     * the up-to-date flag.
     */
    private Context context;
    private Common app;
    private LinearLayout scheduleItem;
    private LinearLayout addStationItem;
    private LinearLayout equalizerItem;
    private LinearLayout rateAppItem;
    private LinearLayout shareItem;
    private LinearLayout contactItem;
    private LinearLayout themeItem;
    private LinearLayout dirItem;
    private LinearLayout audioItem;
    private ImageButton beginnerImage;
    private LinearLayout actionContainer;

    public static void setPaused() {
        resumed = false;
    }

    public static void setResumed() {
        resumed = true;
    }

    /**
     * Below Android 13 it returns true only when both read and write are granted. Otherwise it
     * starts a request and returns false, so the caller has to be triggered again after the grant.
     * From Android 13 on, where these legacy permissions are no longer granted, it returns true at
     * once: the folder shown is app-private and needs none.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            return true;
        } else {
            requestStoragePermission();
            return false;
        }
    }

    private void requestStoragePermission() {
        // When the system advises a rationale, the permissions are requested again directly. Every
        // request path uses request code 1000.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            ActivityCompat.requestPermissions(
                    this.getActivity(),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    1000);
        } else {
            // Records whether this method has already asked once. With no rationale advised and an
            // earlier request recorded, the user is offered the app settings screen instead of
            // another system prompt.
            final String appUserAskedStorage = RadioUtils.getStringSetting(this.getActivity(), "USER_ASKED_STORAGE", "false");
            if ("true".equals(appUserAskedStorage)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setTitle(getString(R.string.permission_title));
                builder.setMessage(getString(R.string.permission_rec_msg));
                builder.setPositiveButton(getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent appSettingsIntent = new Intent();
                        // The application details settings action, aimed at this app through a
                        // "package:" URI.
                        appSettingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        getActivity().startActivity(appSettingsIntent);
                    }
                });
                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Permission", "onClick: Cancelling");
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(
                        this.getActivity(),
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        1000);
                // Saved right after the first request, so the next call without a rationale takes
                // the settings-dialog path.
                RadioUtils.saveStringSetting(this.getActivity(), "USER_ASKED_STORAGE", "true");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_more, container, false);
        this.context = this.getActivity().getApplicationContext();
        // The cast requires the application class to be Common.
        this.app = (Common) this.context;

        actionContainer = v.findViewById(R.id.ll_activity_more);

        scheduleItem = v.findViewById(R.id.ll_item_schedule);
        scheduleItem.setOnClickListener(this);

        addStationItem = v.findViewById(R.id.ll_add_station);
        addStationItem.setOnClickListener(this);

        // The marker stays unset until the add-station row is clicked. Only then is beginnerImage
        // looked up, so otherwise it stays null and onClick skips the marker step.
        String userStationAdded = RadioUtils.getStringSetting(getActivity(), "AddStationBeginer", null);
        if (userStationAdded == null) {
            beginnerImage = v.findViewById(R.id.img_beginner);
            beginnerImage.setVisibility(View.VISIBLE);
        }

        equalizerItem = v.findViewById(R.id.ll_item_equalizer);
        equalizerItem.setOnClickListener(this);

        audioItem = v.findViewById(R.id.ll_item_audio);
        audioItem.setOnClickListener(this);

        rateAppItem = v.findViewById(R.id.ll_rate_app);
        rateAppItem.setOnClickListener(this);

        shareItem = v.findViewById(R.id.ll_action_share);
        shareItem.setOnClickListener(this);

        contactItem = v.findViewById(R.id.ll_action_contact);
        contactItem.setOnClickListener(this);

        themeItem = v.findViewById(R.id.ll_action_theme);
        themeItem.setOnClickListener(this);

        dirItem = v.findViewById(R.id.ll_action_dir);
        dirItem.setOnClickListener(this);

        loadActionItems();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        setResumed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void loadActionItems() {
        // Skipped when the fragment is not attached, since every step needs the activity.
        if (getActivity() != null) {
            String actionItems = RadioUtils.getStringSetting(getActivity(), "ActionMoreNew", null);
            ArrayList<View> removeItems = new ArrayList<>();
            // Children whose tag contains "@" or equals "AppUpdateNew" carry the tag forms this
            // method gives its own rows. They are gathered first and removed after the scan,
            // because removing inside the index loop would shift later children and skip some.
            // This keeps repeated calls from adding the rows twice.
            for (int i = 0; i < actionContainer.getChildCount(); i++) {
                View child = actionContainer.getChildAt(i);
                if (child.getTag() != null) {
                    if (child.getTag().toString().contains("@") || "AppUpdateNew".equals(child.getTag().toString())) {
                        removeItems.add(child);
                    }
                }
            }

            if (!removeItems.isEmpty()) {
                for (int i = 0; i < removeItems.size(); i++) {
                    View child = removeItems.get(i);
                    actionContainer.removeView(child);
                }
            }

            if (actionItems != null) {
                try {
                    // Each object must carry actionIcon, actionLink, actionText and actionVer. A
                    // missing key or malformed JSON throws JSONException, which ends the loop and
                    // keeps the rows already added.
                    JSONArray items = new JSONArray(actionItems);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        View actionOtherLayout = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_action_view, null);
                        AppCompatImageView actionOtherIcon = actionOtherLayout.findViewById(R.id.imgActionOther);
                        // Glide loads the icon from the actionIcon string, shows the spinner until
                        // it arrives, and caches both the source and the resized image on disk.
                        RequestBuilder<Drawable> optionsActionOther = Glide.with(getActivity()).load(item.getString("actionIcon")).fitCenter();
                        optionsActionOther = optionsActionOther.placeholder(R.drawable.ic_spinner);
                        optionsActionOther = optionsActionOther.diskCacheStrategy(DiskCacheStrategy.ALL);
                        optionsActionOther.into(actionOtherIcon);

                        // The link may not contain "@". onClick reads the link up to the first
                        // "@", the version after the last one, and the text in between.
                        String tag = String.format("%s@%s", item.getString("actionLink"), item.getString("actionText"));
                        TextView txtActionOther = actionOtherLayout.findViewById(R.id.txtActionOther);
                        txtActionOther.setText(item.getString("actionText"));
                        // Tag is link@text@version, read back in onClick
                        actionOtherLayout.setTag(tag + "@" + item.getString("actionVer"));
                        actionOtherLayout.setOnClickListener(this);

                        // The seen version is stored under the hash code of link@text, written as
                        // a decimal string. Example: actionVer "5" with "4" or nothing stored
                        // shows the dot, and after a click stores "5", later loads hide it until
                        // actionVer changes.
                        String actionOtherValue = RadioUtils.getStringSetting(getActivity(), String.valueOf(tag.hashCode()), null);
                        if (actionOtherValue == null || !item.getString("actionVer").equals(actionOtherValue)) {
                            ImageButton imgNoti = actionOtherLayout.findViewById(R.id.imgActionNoti);
                            imgNoti.setVisibility(View.VISIBLE);
                        }

                        // Inserting at index 0 puts these rows above the fixed ones in reverse
                        // list order: for items A then B, B ends up on top.
                        actionContainer.addView(actionOtherLayout, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Add new version app
            if (!this.app.isUpToDate()) {
                // Added only when the app is not up to date. Its dot is always visible, and its
                // "AppUpdateNew" tag sends clicks to the store branch.
                View actionAppVersionLayout = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_action_view, null);
                ((AppCompatImageView) actionAppVersionLayout.findViewById(R.id.imgActionOther))
                        .setBackground(getResources().getDrawable(R.drawable.ic_update_app));
                TextView txtActionAppVersion = actionAppVersionLayout.findViewById(R.id.txtActionOther);
                txtActionAppVersion.setText(getResources().getString(R.string.appVersion));
                actionAppVersionLayout.setTag("AppUpdateNew");
                actionAppVersionLayout.setOnClickListener(this);
                ((ImageButton) actionAppVersionLayout.findViewById(R.id.imgActionNoti)).setVisibility(View.VISIBLE);
                // Also inserted at index 0, after the JSON rows, so it sits above all of them.
                actionContainer.addView(actionAppVersionLayout, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == scheduleItem) {
            // Nothing opens when no station is current. Otherwise the station's file name is
            // passed under "openUrl".
            if (this.app.getCurrentStation() == null) return;

            intent = new Intent(this.getActivity(), ScheduleActivity.class);
            intent.putExtra("openUrl", this.app.getCurrentStation().getFileName());
        } else if (v == addStationItem) {
            // The first click stores the marker, so onCreateView stops showing the beginner image.
            if (beginnerImage != null) {
                RadioUtils.saveStringSetting(getActivity(), "AddStationBeginer", "1");
                beginnerImage.setVisibility(View.GONE);
            }

            intent = new Intent(this.getActivity(), UserStationActivity.class);
        } else if (v == equalizerItem) {
            boolean isAvailable = false;

            // The system audio effect panel is used when some activity resolves it, started with
            // request code 2003. Otherwise the app's own EqualizerActivity opens through the
            // shared startActivity at the end.
            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                isAvailable = true;
            }

            if (isAvailable) {
                startActivityForResult(intent, 2003);
                return;
            } else {
                intent = new Intent(this.getActivity(), EqualizerActivity.class);
            }
        } else if (v == rateAppItem
                || (v.getTag() != null
                && v.getTag().equals("AppUpdateNew"))) {
            // The update row reaches this branch through its tag test, which runs before the
            // generic tag branch; that branch needs "@" in the tag. The market URI is tried first.
            // If no activity takes it, the same URI is tried again only when it resolves;
            // otherwise the web store page is opened, and a failure there is ignored.
            try {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.galronor.radiovietnamonline"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.galronor.radiovietnamonline"));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.galronor.radiovietnamonline")));
                    } catch (Exception ex) {
                    }
                }
            }
            return;
        } else if (v == shareItem) {
            try {
                // Any exception while building or starting the share chooser is ignored, and
                // nothing is shown.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name));

                String shareMsg = this.getString(R.string.install_app) + this.getString(R.string.share_app);
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg + "\n\n");
                Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.choose));
                startActivity(chooserIntent);
            } catch (Exception e) {
            }
            return;
        } else if (v == contactItem) {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses.
            intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", this.getString(R.string.mail_contact), null)
            );

            intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.action_contact));
            intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.mail_body));
            Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.action_contact));
            startActivity(chooserIntent);
            return;
        } else if (v == audioItem) {
            AudioDialogFragment audioDialogFragment = AudioDialogFragment.newInstance(
                    RadioUtils.getStringSetting(this.getActivity(), "RADIO_PRIORITY", "0"));
            audioDialogFragment.show(this.getFragmentManager(), "AudioDialogFragment");
            return;
        } else if (v == themeItem) {
            ThemePickerDialogFragment themePickerDialogFragment = ThemePickerDialogFragment.newInstance(
                    RadioUtils.getStringSetting(this.getActivity(), "themePref", "light"));
            themePickerDialogFragment.show(this.getFragmentManager(), "ThemeDialogFragment");
            return;
        } else if (v == dirItem) {
            // Below Android 13, without both grants, this starts a request or the settings dialog
            // and returns, so the row must be clicked again after granting.
            if (!checkStoragePermission()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(getString(R.string.item_dir));
            // getExternalFilesDir creates the app-specific folder if it is missing, and the shown
            // and copied paths both come from this same call.
            builder.setMessage(this.getActivity().getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath());
            builder.setPositiveButton(getString(R.string.copy_dir), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.item_dir),
                            getActivity().getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath());
                    clipboard.setPrimaryClip(clip);
                    // Duration 1 equals Toast.LENGTH_LONG.
                    ToastHelper.makeToast(getActivity(), getString(R.string.copy_success),
                            getResources().getColor(R.color.message_blue),
                            getResources().getColor(R.color.text_color_white),
                            1).show();
                }
            });
            builder.setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Permission", "onClick: Cancelling");
                }
            });
            builder.create().show();
            return;
        } else if (v.getTag() != null) {
            // The row's dot is hidden at once, without waiting for a reload.
            ImageButton imgNoti = v.findViewById(R.id.imgActionNoti);
            if (imgNoti != null) {
                imgNoti.setVisibility(View.GONE);
            }

            String tag = v.getTag().toString();
            String[] actionItems = {tag.substring(0, tag.indexOf('@')),
                    tag.substring(tag.indexOf('@') + 1, tag.lastIndexOf('@')), tag.substring(tag.lastIndexOf('@') + 1)};
            // Saves the version under the same hashed key that loadActionItems reads, rebuilt here
            // as link@text.
            RadioUtils.saveStringSetting(
                    getActivity(),
                    String.valueOf((actionItems[0] + "@" + actionItems[1]).hashCode()),
                    actionItems[2]);
            String targetUrl = actionItems[0];
            if (!targetUrl.contains("market://details")) {
                intent = new Intent(this.getActivity(), WebViewActivity.class);
                intent.putExtra("LOAD_URL_ACTION", targetUrl);
                intent.putExtra("LOAD_TITLE_ACTION", actionItems[1]);
            } else {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        try {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + targetUrl.substring(targetUrl.lastIndexOf("id=") + 3)));
                            startActivity(intent);
                        } catch (Exception ex) {
                        }
                    }
                }
                return;
            }
        } else {
            // A view with no tag that matches no fixed row does nothing.
            return;
        }

        // Only the schedule, add-station, equalizer fallback and web-view branches reach this
        // line; every other branch returns first.
        startActivity(intent);
    }
}
