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

import androidx.fragment.app.d_2;

import c.a.b.b.b4.m0;
import c.a.b.b.g2;
import c.a.b.b.h2;
import c.a.b.b.j3;
import c.a.b.b.k3;
import c.a.b.b.p2;
import c.a.b.b.r2;
import c.a.b.b.s1;
import c.a.b.b.s2;
import c.a.b.b.t2;
import c.a.b.b.u2;
import c.a.b.b.v1;
import c.a.b.b.w3.e0;
import c.a.b.b.w3.i1;
import c.a.b.b.y3.q;

import com.bumptech.glide.b_2;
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
import java.util.List;

/**
 * Add or edit dialog for a custom station. Save stays disabled until a test of the current URL
 * reaches the ready state.
 */
public class AddStationDialogFragment extends d_2 {
    private EditText stationNameInput;
    private EditText stationDescInput;
    private EditText stationUrlInput;
    private LinearLayout cancelButton;
    private LinearLayout saveButton;
    private LinearLayout testLinkButton;
    private final Common common;
    private Bitmap selectedBitmap;
    private Dialog dialog;
    private int imagePickRequestCode = 109;
    private ImageView stationImageView;
    private ImageView testLinkImageView;
    private TextView testLinkTextView;
    private boolean imageSelected = false;


    /**
     * Called with the station after it has been written to the database.
     */
    public interface OnStationSaveListener {
        void onStationSaved(MediaItem income);
    }
    public AddStationDialogFragment.OnStationSaveListener listener;
    public AddStationDialogFragment(Common common){
        this.common = common;
    }

    /**
     * The checks run in order, and only the first failure is shown as a red toast. A link test
     * skips the name and description checks but still needs a non-empty URL and a connected
     * network. Returns true only when every check passes.
     */
    private boolean validateInput(boolean isTestLink) {
        String message = "";
        if (stationNameInput.getText().toString().isEmpty() && !isTestLink) {
            message = b0(R.string.please_add_text) + " " + b0(R.string.station_name).toLowerCase();
        } else if (stationDescInput.getText().toString().isEmpty() && !isTestLink) {
            message = b0(R.string.please_add_text) + " " + b0(R.string.station_des).toLowerCase();
        } else if (stationUrlInput.getText().toString().isEmpty()) {
            message = b0(R.string.please_add_text) + " " + b0(R.string.station_url).toLowerCase();
        } else if (!isNetworkAvailable(t())) {
            message = b0(R.string.please_on_network);
        } else {
            return true;
        }
        ToastHelper.makeToast(t(), message, U().getColor(R.color.message_red), U().getColor(R.color.text_color_white), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * A stationId of -1 opens the dialog as "add" and later inserts a row. Any other id opens it
     * as "edit" and updates that row. The Bundle keys keep their "AddSong" prefix.
     */
    public static AddStationDialogFragment newInstance(Common common, long stationId, String currentStationUrl, String currentStationName, String currentStationDes, String currentStationImage) {
        AddStationDialogFragment fragment = new AddStationDialogFragment(common);
        Bundle args = new Bundle();
        args.putString("AddSongPath", currentStationUrl);
        args.putString("AddSongNm",currentStationName);
        args.putLong("AddSongId",stationId);
        args.putString("AddSongDes",currentStationDes);
        args.putString("AddSongImg",currentStationImage);
        fragment.J1(args);
        return fragment;
    }

    @Override
    public Dialog h2(Bundle savedInstanceState) {
        String currentStationUrl = y().getString("AddSongPath");
        String currentStationName = y().getString("AddSongNm");
        long currentStationId = y().getLong("AddSongId");
        String currentStationDes = y().getString("AddSongDes");
        String currentStationImg = y().getString("AddSongImg");
        LinearLayout fragment = (LinearLayout) t().getLayoutInflater().inflate(R.layout.fragment_add_station, null, false);
        testLinkButton = (LinearLayout) fragment.findViewById(R.id.btnTestLink);
        cancelButton = (LinearLayout) fragment.findViewById(R.id.btnCancelAddStation);
        saveButton = (LinearLayout) fragment.findViewById(R.id.btnSaveStation);
        stationNameInput = (EditText) fragment.findViewById(R.id.txtStationName);
        // Each field is filled only when the caller supplied a value, so null arguments leave the
        // layout's empty fields.
        if (currentStationName != null) stationNameInput.setText(currentStationName);
        stationDescInput = (EditText) fragment.findViewById(R.id.txtStationDes);
        if (currentStationDes != null) stationDescInput.setText(currentStationDes);
        stationUrlInput = (EditText) fragment.findViewById(R.id.txtStationUrl);
        if (currentStationUrl != null) stationUrlInput.setText(currentStationUrl);
        // The watcher is attached after the URL is prefilled, so only user edits trigger it.
        stationUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any URL edit disables save again, so a URL is saved only after it has itself
                // passed a test.
                if (saveButton.isClickable()) {
                    saveButton.setClickable(false);
                    saveButton.setAlpha(0.3f);
                }
            }
        });
        stationImageView = (ImageView) fragment.findViewById(R.id.imgStation);
        // With no stored image, the view keeps whatever the layout shows.
        if (currentStationImg != null) {
            b_2.u(t()).s(currentStationImg).h().U(R.drawable.radio_no_img).e(com.bumptech.glide.load.n.j.a).y0(stationImageView);
        }
        stationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        testLinkImageView = (ImageView) fragment.findViewById(R.id.imgTestLink);
        testLinkTextView = (TextView) fragment.findViewById(R.id.txtTestLink);
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(t());
        final RadioDatabase radioDatabase = new RadioDatabase(t());
        testLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test needs only the URL and a connection, not the name or description.
                boolean isValid = validateInput(true);
                if (isValid) {
                    testLinkTextView.setText(R.string.btn_testing);
                    // The test button stays disabled while a test is running. Both the ready
                    // branch and the error callback re-enable it.
                    testLinkButton.setClickable(false);
                    c.a.b.b.a4.z.b_2 httpDataSourceFactory = new c.a.b.b.a4.z.b_2();
                    httpDataSourceFactory.f(m0.j0(A(), "ExoPlayer_6.3.1"));
                    httpDataSourceFactory.d(18000);
                    httpDataSourceFactory.e(38000);
                    httpDataSourceFactory.c(true);
                    c.a.b.b.a4.y.a_2 defaultDataSourceFactory = new c.a.b.b.a4.y.a_2(A(), httpDataSourceFactory);
                    // A new player is built for every test press, using the HTTP factory
                    // configured just above.
                    final v1 exoPlayer = new v1.b_2(A()).l(new e0(defaultDataSourceFactory)).a();
                    exoPlayer.m(new s2.e_2() {
                        @Override
                        public void Y(boolean playWhenReady, int playbackState) {
                            u2.k(this, playWhenReady, playbackState);
                        }

                        @Override
                        public void a(boolean isLoading) {
                            u2.q(this, isLoading);
                        }

                        @Override
                        public void a0(i1 trackGroups, q trackSelections) {
                            t2.p(this, trackGroups, trackSelections);
                        }

                        @Override
                        public void c0(int width, int height) {
                            u2.r(this, width, height);
                        }

                        @Override
                        public void D(h2 mediaMetadata) {
                            u2.i(this, mediaMetadata);
                        }

                        @Override
                        public void O(g2 mediaItem, int reason) {
                            u2.h(this, mediaItem, reason);
                        }

                        @Override
                        public void A(int stateAudio) {
                            // state 3: the player is ready, so the stream is reachable
                            if (stateAudio == 3) {
                                // This is the only place that makes save clickable again.
                                saveButton.setClickable(true);
                                saveButton.setAlpha(1.0f);
                                testLinkTextView.setText(R.string.btn_test);
                                testLinkButton.setClickable(true);
                                if (AddStationDialogFragment.this.t() != null) {
                                    ToastHelper.makeToast(AddStationDialogFragment.this.t(), b0(R.string.connect_available), U().getColor(R.color.message_green), U().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                                }
                                exoPlayer.stop();
                                exoPlayer.a();
                            }
                        }

                        @Override
                        public void k0(boolean shuffleModeEnabled) {
                            u2.g(this, shuffleModeEnabled);
                        }

                        @Override
                        public void g0(p2 error) {
                            u2.n(this, error);
                        }

                        @Override
                        public void u(p2 error) {
                            // A failed test disables save and dims it, even if an earlier test
                            // passed.
                            saveButton.setClickable(false);
                            saveButton.setAlpha(0.3f);
                            testLinkTextView.setText(R.string.btn_test);
                            testLinkButton.setClickable(true);
                            if (AddStationDialogFragment.this.t() != null) {
                                ToastHelper.makeToast(AddStationDialogFragment.this.t(), b0(R.string.connect_unavailable), U().getColor(R.color.message_red), U().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void t() {
                            t2.n(this);
                        }

                        @Override
                        public void I(int playbackState, boolean playWhenReady) {
                            u2.d(this, playbackState, playWhenReady);
                        }

                        @Override
                        public void r(boolean isLoading) {
                            u2.f(this, isLoading);
                        }

                        @Override
                        public void J(boolean playWhenReady, int reason) {
                            t2.k(this, playWhenReady, reason);
                        }

                        @Override
                        public void N() {
                            u2.p(this);
                        }

                        @Override
                        public void h(int repeatMode) {
                            u2.m(this, repeatMode);
                        }

                        @Override
                        public void i(boolean isPlaying) {
                            t2.d(this, isPlaying);
                        }

                        @Override
                        public void j(int shuffle) {
                            t2.l(this, shuffle);
                        }

                        @Override
                        public void b(c.a.b.b.u3.a_2 metadata) {
                            u2.j(this, metadata);
                        }

                        @Override
                        public void G(s2 player, s2.d_2 events) {
                            u2.e(this, player, events);
                        }

                        @Override
                        public void y(float volume) {
                            u2.v(this, volume);
                        }

                        @Override
                        public void v(s2.b_2 commands) {
                            u2.a(this, commands);
                        }

                        @Override
                        public void x(j3 timeline, int reason) {
                            u2.s(this, timeline, reason);
                        }

                        @Override
                        public void p(k3 tracks) {
                            u2.t(this, tracks);
                        }

                        @Override
                        public void f(r2 play) {
                            u2.l(this, play);
                        }

                        @Override
                        public void C(s1 error) {
                            u2.c(this, error);
                        }

                        @Override
                        public void g(s2.f_2 oldPosition, s2.f_2 newPosition, int reason) {
                            u2.o(this, oldPosition, newPosition, reason);
                        }

                        @Override
                        public void d(List cues) {
                            u2.b(this, cues);
                        }

                        @Override
                        public void e(c.a.b.b.c4.z videoSize) {
                            u2.u(this, videoSize);
                        }
                    });
                    exoPlayer.b(0f);
                    exoPlayer.j(true);
                    // The URL is trimmed for the test but saved untrimmed, so surrounding spaces
                    // reach the stored station.
                    g2 mediaItem = g2.d(Uri.parse(stationUrlInput.getText().toString().trim()));
                    exoPlayer.e(mediaItem);
                    exoPlayer.T();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clickable check blocks saving until a test has passed since the last URL
                // edit. The full validation then requires all three fields and a connection.
                if (saveButton.isClickable() && validateInput(false)) {
                    MediaItem income = new MediaItem();
                    income.setCustom(true);
                    income.setUrl(stationUrlInput.getText().toString());
                    income.setStreamUrl(stationUrlInput.getText().toString());
                    income.setName(stationNameInput.getText().toString());
                    income.setDescription(stationDescInput.getText().toString());
                    income.setGroupId(-99);
                    // The timestamp string is the image key. The file on disk is named by its
                    // hashCode, not by the string itself. For example, the mask "12345" is stored
                    // in the image field, while the file is written as ".../46792755".
                    String bitmapMask = String.valueOf(System.currentTimeMillis());
                    if (imageSelected && selectedBitmap != null) {
                        try {
                            // The replace strips the slash, so the folder is "RadioVietNamOnline"
                            // under the app's external files directory.
                            File photoDirectory =
                                    A().getExternalFilesDir("/RadioVietNamOnline".replace("/", ""));
                            if (!photoDirectory.exists()) {
                                photoDirectory.mkdirs();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(new File(photoDirectory.getAbsolutePath()
                                    + "/" + bitmapMask.hashCode()));
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (Exception e) {
                        }
                        // The mask is stored as the image whether or not the file write above
                        // succeeded.
                        income.setImage(bitmapMask);
                    } else {
                        // With no newly picked image, an edited station keeps the image it already
                        // had.
                        income.setImage(currentStationImg);
                    }

                    // A station without any image still gets a unique mask. No file is written for
                    // that mask.
                    if (income.getImage() == null || income.getImage().isEmpty()) {
                        income.setImage(bitmapMask);
                    }
                    // -1 is the "new station" marker set through newInstance. The id returned by
                    // the insert is copied back, so the listener receives the saved row id.
                    if (currentStationId != -1) {
                        income.id = currentStationId;
                        radioDatabase.updateStation(income);
                    } else {
                        if (income.getImage() == null) income.setImage(bitmapMask);
                        income.id = radioDatabase.insertStation(income);
                    }
                    radioDatabase.close();
                    // The listener is notified only after the database write and close.
                    if (listener != null) listener.onStationSaved(income);
                    Bundle logEvent = new Bundle();
                    logEvent.putString("radio_name", income.getName());
                    logEvent.putString("radio_des", income.getDescription());
                    logEvent.putString("radio_url", income.getUrl());
                    mFirebaseAnalytics.a("add_radio", logEvent);
                    dialog.dismiss();
                }
            }
        });
        // Save starts disabled, including when editing an existing station, until the first
        // successful test.
        saveButton.setClickable(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the database opened for this dialog without writing anything.
                radioDatabase.close();
                dialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(t(), R.style.MyAlertDialogStyle);
        // The title follows the same -1 rule as the insert or update choice.
        builder.setTitle(b0(currentStationId != -1 ? R.string.action_edit_station : R.string.action_add_station));
        builder.setView(fragment);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        return dialog;
    }

    /**
     * Requests any openable image. The result returns to v0 under imagePickRequestCode.
     */
    private void pickImage() {
        Intent imagePick = new Intent(Intent.ACTION_GET_CONTENT);
        imagePick.setType("image/*");
        imagePick.addCategory(Intent.CATEGORY_OPENABLE);
        X1(imagePick, imagePickRequestCode);
    }

    /**
     * Scales so the longer side equals maxImageSize and keeps the aspect ratio. With a max of 100,
     * 400x200 (ratio 2.0) gives 100x50, 200x400 (ratio 0.5) gives 50x100, and a square goes
     * through the else branch to 100x100.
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
    public void v0(int requestCode, int resultCode, Intent data) {
        super.v0(requestCode, resultCode, data);
        // Results with any other request code, or with no data, are passed only to the super call.
        if (requestCode == imagePickRequestCode && data != null) {
            Uri path = data.getData();
            // A result with no URI shows a toast and leaves the previous image and selection state
            // unchanged.
            if (path == null) {
                ToastHelper.makeToast(t(), b0(R.string.please_select_other_image),
                        U().getColor(R.color.message_red), U().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                return;
            }
            InputStream imageStream = null;
            try {
                imageStream = t().getContentResolver().openInputStream(path);
                if (imageStream != null) {
                    selectedBitmap = BitmapFactory.decodeStream(imageStream);
                    // The picked image is reduced to fit within 100x100 before it is shown or
                    // saved.
                    selectedBitmap = scaleBitmap(selectedBitmap, 100);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            stationImageView.setImageBitmap(selectedBitmap);
            // This flag, together with a non-null bitmap, is what makes save write a new image
            // file.
            imageSelected = true;
        }
    }

    @Override
    public void x0(Context context) {
        super.x0(context);
        try {
            // If the host does not implement OnStationSaveListener, the cast fails, the listener
            // is left as it was, and the failure is only logged.
            listener = (OnStationSaveListener) t();
            Log.d("AddStationDialog", "onAttach: onInputListener");
        } catch (ClassCastException e) {
            Log.d("AddStationDialog", "onAttach: ClassCastException : " + e.getMessage());
        }
    }

    public boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This checks only for a connected network. Whether the stream itself answers is what the
        // link test decides.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

}
