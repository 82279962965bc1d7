/*
 * Shows a dialog for adding a user-defined radio station or editing one, pre-filled from the
 * arguments that newInstance puts in a Bundle. Save starts disabled and becomes usable only after
 * the test button has played the typed URL in a muted ExoPlayer up to the ready state. Any later
 * edit of the URL disables it again. A picked image is decoded and scaled in onActivityResult and
 * held in selectedBitmap until save writes it as a PNG under the app's external files folder. Save
 * builds a MediaItem, inserts or updates it in RadioDatabase depending on whether the id is -1,
 * hands it to the host activity's listener and logs an analytics event.
 */
package com.galronor.radiovietnamonline.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.tools.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AddStationDialogFragment extends DialogFragment {
    private EditText stationNameInput;
    private EditText stationDescInput;
    private EditText stationUrlInput;
    private LinearLayout cancelButton;
    private LinearLayout saveButton;
    private LinearLayout testLinkButton;
    private final Common common;
    /**
     * Scaled image from the latest pick; stays null until a picked image decodes.
     */
    private Bitmap selectedBitmap;
    private Dialog dialog;
    /**
     * Passed by pickImage and matched in onActivityResult to recognise the image-pick result.
     */
    private int imagePickRequestCode = 109;
    private ImageView stationImageView;
    private ImageView testLinkImageView;
    private TextView testLinkTextView;
    /**
     * Set after any pick that returns data, even one that failed to decode, so save also checks
     * selectedBitmap before writing.
     */
    private boolean imageSelected = false;

    /**
     * Called once per successful save, with the MediaItem that already carries its database id.
     */
    public interface OnStationSaveListener {
        void onStationSaved(MediaItem income);
    }
    public AddStationDialogFragment.OnStationSaveListener listener;
    public AddStationDialogFragment(Common common){
        this.common = common;
    }

    /**
     * Fields are checked in a fixed order: name, description, URL, then network. The first failure
     * picks the message and returns false. With isTestLink true only the URL and the network are
     * checked. For example, an empty name and an empty URL during a test give the URL message.
     */
    private boolean validateInput(boolean isTestLink) {
        String message = "";
        if (stationNameInput.getText().toString().isEmpty() && !isTestLink) {
            message = getString(R.string.please_add_text) + " " + getString(R.string.station_name).toLowerCase();
        } else if (stationDescInput.getText().toString().isEmpty() && !isTestLink) {
            message = getString(R.string.please_add_text) + " " + getString(R.string.station_des).toLowerCase();
        } else if (stationUrlInput.getText().toString().isEmpty()) {
            message = getString(R.string.please_add_text) + " " + getString(R.string.station_url).toLowerCase();
        } else if (!isNetworkAvailable(getActivity())) {
            message = getString(R.string.please_on_network);
        } else {
            return true;
        }
        // One red toast for whichever check failed.
        ToastHelper.makeToast(getActivity(), message, getResources().getColor(R.color.message_red), getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Pass -1 as stationId for a new station. A null string leaves its field blank. The keys must
     * match those read back in onCreateDialog.
     */
    public static AddStationDialogFragment newInstance(Common common, long stationId, String currentStationUrl, String currentStationName, String currentStationDes, String currentStationImage) {
        AddStationDialogFragment fragment = new AddStationDialogFragment(common);
        Bundle args = new Bundle();
        args.putString("AddSongPath", currentStationUrl);
        args.putString("AddSongNm",currentStationName);
        args.putLong("AddSongId",stationId);
        args.putString("AddSongDes",currentStationDes);
        args.putString("AddSongImg",currentStationImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read without a null check, so the fragment must be built through
        // newInstance.
        String currentStationUrl = getArguments().getString("AddSongPath");
        String currentStationName = getArguments().getString("AddSongNm");
        long currentStationId = getArguments().getLong("AddSongId");
        String currentStationDes = getArguments().getString("AddSongDes");
        String currentStationImg = getArguments().getString("AddSongImg");
        LinearLayout fragment = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_add_station, null, false);
        testLinkButton = (LinearLayout) fragment.findViewById(R.id.btnTestLink);
        cancelButton = (LinearLayout) fragment.findViewById(R.id.btnCancelAddStation);
        saveButton = (LinearLayout) fragment.findViewById(R.id.btnSaveStation);
        stationNameInput = (EditText) fragment.findViewById(R.id.txtStationName);
        if (currentStationName != null) stationNameInput.setText(currentStationName);
        stationDescInput = (EditText) fragment.findViewById(R.id.txtStationDes);
        if (currentStationDes != null) stationDescInput.setText(currentStationDes);
        stationUrlInput = (EditText) fragment.findViewById(R.id.txtStationUrl);
        if (currentStationUrl != null) stationUrlInput.setText(currentStationUrl);
        stationUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the URL text, even one that restores the tested value, disables save
                // until another test succeeds.
                if (saveButton.isClickable()) {
                    saveButton.setClickable(false);
                    saveButton.setAlpha(0.3f);
                }
            }
        });
        stationImageView = (ImageView) fragment.findViewById(R.id.imgStation);
        if (currentStationImg != null) {
            // Stored images are named by the hashCode of their key string, the same naming that
            // save uses when it writes a new image, in the same RadioVietNamOnline folder.
            Glide.with(getActivity()).load(getActivity().getExternalFilesDir("RadioVietNamOnline") + "/" + currentStationImg.hashCode()).fitCenter().placeholder(R.drawable.radio_no_img).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(stationImageView);
        }
        stationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        testLinkImageView = (ImageView) fragment.findViewById(R.id.imgTestLink);
        testLinkTextView = (TextView) fragment.findViewById(R.id.txtTestLink);
        // Created once per dialog and shared by the click handlers below. Save or cancel closes
        // the database.
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        final RadioDatabase radioDatabase = new RadioDatabase(getActivity());
        testLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Testing needs only a URL and a network, not a name or a description.
                boolean isValid = validateInput(true);
                if (isValid) {
                    testLinkTextView.setText(R.string.btn_testing);
                    // The test button stays disabled while a player is running, so only one test
                    // runs at a time. Both player callbacks enable it again.
                    testLinkButton.setClickable(false);
                    com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory httpDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory();
                    httpDataSourceFactory.setUserAgent(Util.getUserAgent(getContext(), "ExoPlayer_6.3.1"));
                    // Connect timeout 18 s, read timeout 38 s. Cross-protocol redirects let an
                    // http stream address redirect to https and the other way round.
                    httpDataSourceFactory.setConnectTimeoutMs(18000);
                    httpDataSourceFactory.setReadTimeoutMs(38000);
                    httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
                    com.google.android.exoplayer2.upstream.DefaultDataSource.Factory defaultDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSource.Factory(getContext(), httpDataSourceFactory);
                    // A new player is built for each test and released inside its own listener, on
                    // ready or on error.
                    final ExoPlayer exoPlayer = new ExoPlayer.Builder(getContext()).setMediaSourceFactory(new DefaultMediaSourceFactory(defaultDataSourceFactory)).build();
                    exoPlayer.addListener(new Player.Listener() {

                        @Override
                        public void onPlaybackStateChanged(int playbackState) {
                            // state 3: the player is ready, so the stream is reachable
                            if (playbackState == Player.STATE_READY) {
                                saveButton.setClickable(true);
                                saveButton.setAlpha(1.0f);
                                testLinkTextView.setText(R.string.btn_test);
                                testLinkButton.setClickable(true);
                                // The callback may arrive after the fragment has left its
                                // activity, so the toast is shown only while one is attached.
                                if (AddStationDialogFragment.this.getActivity() != null) {
                                    ToastHelper.makeToast(AddStationDialogFragment.this.getActivity(), getString(R.string.connect_available), getResources().getColor(R.color.message_green), getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                                }
                                // Reachability is now known, so the player is stopped and
                                // released.
                                exoPlayer.stop();
                                exoPlayer.release();
                            }
                        }

                        @Override
                        public void onPlayerError(PlaybackException error) {
                            // A failed test disables save even if an earlier test of the same
                            // dialog had succeeded.
                            saveButton.setClickable(false);
                            saveButton.setAlpha(0.3f);
                            testLinkTextView.setText(R.string.btn_test);
                            testLinkButton.setClickable(true);
                            if (AddStationDialogFragment.this.getActivity() != null) {
                                ToastHelper.makeToast(AddStationDialogFragment.this.getActivity(), getString(R.string.connect_unavailable), getResources().getColor(R.color.message_red), getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                            }
                            exoPlayer.release();
                        }

                    });
                    // Volume 0 keeps the test silent while the stream is loaded.
                    exoPlayer.setVolume(0f);
                    exoPlayer.setPlayWhenReady(true);
                    com.google.android.exoplayer2.MediaItem mediaItem = com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(stationUrlInput.getText().toString().trim()));
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save needs both a passed test, which is the clickable flag, and all fields
                // filled.
                if (saveButton.isClickable() && validateInput(false)) {
                    MediaItem income = new MediaItem();
                    income.setUseLocal(true);
                    // The URL goes into both shortTitle and streamUrl, the name into category and
                    // the description into subtitle. The analytics event reads the values back
                    // from these fields.
                    income.setShortTitle(stationUrlInput.getText().toString());
                    income.setStreamUrl(stationUrlInput.getText().toString());
                    income.setCategory(stationNameInput.getText().toString());
                    income.setSubtitle(stationDescInput.getText().toString());
                    income.setPosition(-99);
                    String bitmapMask = String.valueOf(System.currentTimeMillis());
                    if (imageSelected && selectedBitmap != null) {
                        FileOutputStream fileOutputStream = null;
                        try {
                            File photoDirectory =
                                    getContext().getExternalFilesDir("/RadioVietNamOnline".replace("/", ""));
                            if (!photoDirectory.exists()) {
                                photoDirectory.mkdirs();
                            }
                            fileOutputStream = new FileOutputStream(new File(photoDirectory.getAbsolutePath()
                                    + "/" + bitmapMask.hashCode()));
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (Exception e) {
                        } finally {
                            // Closes the stream on the exception path. On success it has already
                            // been closed, and closing it again is harmless.
                            IOUtils.closeQuietly(fileOutputStream);
                        }
                        // The key is stored even if writing the file failed.
                        income.setFileName(bitmapMask);
                    } else {
                        // When editing without a new image, the station keeps its previous image
                        // key.
                        income.setFileName(currentStationImg);
                    }

                    // A station that has no image still gets a fresh key, so the file name is
                    // neither null nor empty from here on.
                    if (income.getFileName() == null || income.getFileName().isEmpty()) {
                        income.setFileName(bitmapMask);
                    }
                    // -1 marks a new station. insertStation returns the id assigned to it.
                    if (currentStationId != -1) {
                        income.id = currentStationId;
                        radioDatabase.updateStation(income);
                    } else {
                        if (income.getFileName() == null) income.setFileName(bitmapMask);
                        income.id = radioDatabase.insertStation(income);
                    }
                    // The database opened for this dialog is closed after the one save, and the
                    // dialog is then dismissed.
                    radioDatabase.close();
                    if (listener != null) listener.onStationSaved(income);
                    Bundle logEvent = new Bundle();
                    logEvent.putString("radio_name", income.getCategory());
                    logEvent.putString("radio_des", income.getSubtitle());
                    logEvent.putString("radio_url", income.getShortTitle());
                    mFirebaseAnalytics.logEvent("add_radio", logEvent);
                    dialog.dismiss();
                }
            }
        });
        // setOnClickListener makes a view clickable, so save has to be disabled after its listener
        // is attached. Until a test succeeds, the isClickable check then blocks saving.
        saveButton.setClickable(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the shared database without saving anything.
                radioDatabase.close();
                dialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        // The title follows the same test as the insert/update choice: any id other than -1 means
        // edit.
        builder.setTitle(getString(currentStationId != -1 ? R.string.action_edit_station : R.string.action_add_station));
        builder.setView(fragment);
        dialog = builder.create();
        // A transparent window lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        return dialog;
    }

    /**
     * Requests any openable image. The result returns to onActivityResult under imagePickRequestCode.
     */
    private void pickImage() {
        Intent imagePick = new Intent(Intent.ACTION_GET_CONTENT);
        imagePick.setType("image/*");
        imagePick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(imagePick, imagePickRequestCode);
    }

    /**
     * Scales the image so its longer side equals maxImageSize and keeps the aspect ratio,
     * enlarging small images too. With a limit of 100, 400×200 has ratio 2 and becomes 100×50.
     * 200×400 has ratio 0.5 and becomes 50×100. A square takes the else branch and becomes
     * 100×100.
     */
    public Bitmap scaleBitmap(Bitmap realImage, int maxImageSize) {
        float ratio = (float) realImage.getWidth() / realImage.getHeight();
        int width = maxImageSize;
        int height;
        if (ratio > 1.0f) {
            height = (int) (maxImageSize / ratio);
        } else {
            height = maxImageSize;
            width = (int) (maxImageSize * ratio);
        }

        return Bitmap.createScaledBitmap(realImage, width, height,
                true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick that returns no Intent is ignored.
        if (requestCode == imagePickRequestCode && data != null) {
            Uri path = data.getData();
            if (path == null) {
                ToastHelper.makeToast(getActivity(), getString(R.string.please_select_other_image),
                        getResources().getColor(R.color.message_red), getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                return;
            }
            InputStream imageStream = null;
            try {
                // If the URI cannot be opened, the exception is caught. selectedBitmap then keeps
                // its previous value, and the lines after the try still run.
                imageStream = getActivity().getContentResolver().openInputStream(path);
                if (imageStream != null) {
                    selectedBitmap = BitmapFactory.decodeStream(imageStream);
                    // The picked image is reduced to fit within 100x100 before it is shown or
                    // saved.
                    // A file that cannot be decoded gives null, which save does not write.
                    if (selectedBitmap != null) selectedBitmap = scaleBitmap(selectedBitmap, 100);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(imageStream);
            }
            // If decoding gave null, the image view is cleared. Save then falls back to the
            // existing image key, because writing needs a non-null bitmap.
            stationImageView.setImageBitmap(selectedBitmap);
            imageSelected = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnStationSaveListener) getActivity();
            Log.d("AddStationDialog", "onAttach: onInputListener");
        } catch (ClassCastException e) {
            Log.d("AddStationDialog", "onAttach: ClassCastException : " + e.getMessage());
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

}
