/*
 * Screen that edits the audio effects bound to the app's playback session: an equalizer with up to
 * five sliders, plus a bass boost and a virtualizer, all obtained from AudioEffects, which also
 * stores the user's choices. onCreate creates the effects and fills the preset spinner with the
 * equalizer's presets plus one final custom entry. It then wires the listeners and restores the
 * stored state. Slider positions are percentages from 0 to 100, mapped linearly onto the
 * equalizer's band level range held in minLevel and maxLevel. The settings' loudness flag marks
 * the custom entry as active: only then are slider moves saved as band levels. Touching a slider
 * while a built-in preset is active copies all levels over and switches to the custom entry.
 */
package com.galronor.radiovietnamonline.activity;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.equalizer.AnalogController;
import com.galronor.radiovietnamonline.equalizer.AudioEffects;
import com.galronor.radiovietnamonline.tools.ToastHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.util.ArrayList;

public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    private SwitchCompat enableSwitch = null;
    /**
     * Bounds come from the equalizer in onCreate; the 0 and 100 defaults hold only until then.
     * Both level/progress conversions divide by their difference.
     */
    private int minLevel = 0, maxLevel = 100;
    /**
     * Fixed at five to match the layout; if the device reports fewer bands, the extra sliders get
     * no listener and no label.
     */
    private SeekBar seekBars[] = new SeekBar[5];
    private TextView centralFreq[] = new TextView[5];
    private int bandCount = 0;
    /**
     * Backs the spinner: equalizer preset names in index order, then one custom entry, so every
     * position but the last equals a preset index.
     */
    private ArrayList<String> presets;
    private Common common;
    private Spinner spinner;
    private AudioEffects settings;
    private AnalogController virtualizerView;
    private AnalogController bassView;
    private AppCompatButton btnClose;

    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }


    /**
     * getCenterFreq reports milliHertz, and integer division truncates: 910000 gives "910Hz",
     * 3600000 gives "3kHz", and anything under 1000 gives an empty label.
     */
    public String formatCenterFreq(int freq) {
        if (freq < 1000) {
            return "";
        } else if (freq < 1000000) {
            return freq / 1000 + "Hz";
        } else {
            return freq / 1000000 + "kHz";
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Applies the switch to the spinner, the three effects and the five sliders, then persists
        // it; if a call throws, the later steps are skipped and nothing is reported.
        if (buttonView == enableSwitch) {
            try {
                spinner.setEnabled(isChecked);
                equalizer.setEnabled(isChecked);
                bassBoost.setEnabled(isChecked);
                virtualizer.setEnabled(isChecked);

                for (int i = 0; i < 5; i++) {
                    seekBars[i].setEnabled(isChecked);
                }

                settings.setEqualizerEnabled(isChecked);

            } catch (Exception ignored) {

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop the window paints a gray status bar; from Marshmallow it turns white, with
        // dark icons unless the stored theme is dark.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusBarGray));

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarWhite));
            if ("dark".equals(RadioUtils.getStringSetting(this, "themePref", "light"))) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        setContentView(R.layout.activity_equalizer);

        // The application object supplies the audio session id handed to AudioEffects.
        common = (Common) getApplicationContext();
        btnClose = (AppCompatButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
        settings = new AudioEffects(common.audioSessionId, getApplicationContext());
        enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
        spinner = (Spinner) findViewById(R.id.spinner);

        seekBars[0] = (SeekBar) findViewById(R.id.mySeekBar0);
        centralFreq[0] = (TextView) findViewById(R.id.centerFreq0);
        seekBars[1] = (SeekBar) findViewById(R.id.mySeekBar1);
        centralFreq[1] = (TextView) findViewById(R.id.centerFreq1);
        seekBars[2] = (SeekBar) findViewById(R.id.mySeekBar2);
        centralFreq[2] = (TextView) findViewById(R.id.centerFreq2);
        seekBars[3] = (SeekBar) findViewById(R.id.mySeekBar3);
        centralFreq[3] = (TextView) findViewById(R.id.centerFreq3);
        seekBars[4] = (SeekBar) findViewById(R.id.mySeekBar4);
        centralFreq[4] = (TextView) findViewById(R.id.centerFreq4);

        this.bassView = (AnalogController) findViewById(R.id.bassSeekBar);
        this.virtualizerView = (AnalogController) findViewById(R.id.virtualSeekBar);
        this.bassView.setLabel("Bass");
        this.virtualizerView.setLabel("3D");

        presets = new ArrayList<String>();
        // The adapter wraps the presets list itself, so the names added below still appear even
        // though the adapter is built first.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, presets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equalizer = settings.getEqualizer();
        bassBoost = settings.getBassBoost();
        virtualizer = settings.getVirtualizer();
        // If any effect is missing, the screen shows a red toast and closes; returning here keeps
        // the rest of onCreate from using null effects.
        if (equalizer == null || bassBoost == null || virtualizer == null) {
            ToastHelper.makeToast(getApplicationContext(), getString(R.string.equalizer_error),
                    getResources().getColor(R.color.message_red), getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        bandCount = equalizer.getNumberOfBands();

        // Levels are in millibels, for example -1500 to 1500.
        short[] bandRange = equalizer.getBandLevelRange();

        minLevel = (int) bandRange[0];

        maxLevel = (int) bandRange[1];
        // Only bands that both exist and have a slider get a listener and a frequency label.
        for (int i = 0; i < bandCount && i < 5; i++) {
            int centerFreq = equalizer.getCenterFreq((short) i);
            seekBars[i].setOnSeekBarChangeListener(this);

            centralFreq[i].setText(formatCenterFreq(centerFreq));
        } // for
        short len = equalizer.getNumberOfPresets();
        for (short i = 0; i < len; i++)
        {
            presets.add(equalizer.getPresetName(i));
        }

        // Appended last, so its index is presets.size() - 1, the position the listeners treat as
        // the custom setting.
        presets.add("Tự chỉnh");
        spinner.setAdapter(adapter);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A built-in preset is applied, remembered, and the custom flag cleared; the
                // sliders then follow the levels the equalizer reports. With range -1500..1500,
                // level 300 gives 100*1800/3000 = 60. setProgress fires onProgressChanged, which
                // writes the level back but does not store it. On failure, the spinner is hidden.
                if (position < presets.size() - 1) {
                    try {
                        equalizer.usePreset((short) position);
                        settings.setCurrentPreset(position);
                        settings.setLoudnessEnabled(false);


                        for (int i = 0; i < bandCount && i < 5; i++) {
                            // set value of seekbar
                            int _level = equalizer.getBandLevel((short) i);
                            int level = (100 * (_level - minLevel)) / (maxLevel - minLevel);
                            seekBars[i].setProgress(level);
                        }
                    } catch (Throwable e) {
                        hideSpinner();
                    }
                } else {
                    // Custom entry: the flag is set and the stored levels are loaded into the
                    // sliders; setProgress then pushes them to the equalizer through
                    // onProgressChanged.
                    settings.setLoudnessEnabled(true);

                    settings.setCurrentPreset(position);
                    for (int i = 0; i < 5; i++) {
                        int _level = settings.getBandLevel(i);
                        int level = (100 * (_level - minLevel)) / (maxLevel - minLevel);
                        seekBars[i].setProgress(level);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        virtualizerView.setOnProgressChangedListener(new AnalogController.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // The value is stored only when it differs from the effect's rounded strength. The
                // effect then gets the progress scaled by 52.63158, so progress 10 becomes 526.
                if (virtualizer.getRoundedStrength() != (short) progress) {
                    settings.setVirtualizerStrength(progress);
                }
                try {
                    virtualizer.setStrength((short) (progress * 52.63158f));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        bassView.setOnProgressChangedListener(new AnalogController.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                if (bassBoost.getRoundedStrength() != (short) progress) {
                    settings.setBassStrength(progress);
                }

                try {
                    bassBoost.setStrength((short) (progress * 52.63158f));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        enableSwitch.setOnCheckedChangeListener(this);

        // The stored preset position is restored so the spinner listener sets the sliders. The
        // dials and both effect strengths are restored with the same scaling.
        spinner.setSelection(settings.getCurrentPreset());
        this.bassView.setProgress(settings.getBassStrength());
        this.virtualizerView.setProgress(settings.getVirtualizerStrength());

        bassBoost.setStrength((short) (settings.getBassStrength() * 52.63158f));
        virtualizer.setStrength((short) (settings.getVirtualizerStrength() * 52.63158f));

        // The stored enabled flag drives the sliders, spinner, switch and both effects; the switch
        // listener was registered just above, so checking the switch also runs onCheckedChanged.
        for (int i = 0; i < 5; i++) {
            seekBars[i].setEnabled(settings.isEqualizerEnabled());
        }
        spinner.setEnabled(settings.isEqualizerEnabled());
        enableSwitch.setChecked(settings.isEqualizerEnabled());
        bassBoost.setEnabled(settings.isEqualizerEnabled());
        virtualizer.setEnabled(settings.isEqualizerEnabled());


        // With the custom entry active, the sliders are also loaded from the stored levels here.
        if (settings.isLoudnessEnabled()) {
            for (int i = 0; i < 5; i++) {
                int _level = settings.getBandLevel(i);
                int level = (100 * (_level - minLevel)) / (maxLevel - minLevel);
                seekBars[i].setProgress(level);
            }
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Finds the slider's index by identity and converts its percentage back to a level. With
        // range -1500..1500, progress 60 gives -1500 + 3000*60/100 = 300. This also runs for
        // programmatic setProgress calls, because fromUser is not checked. The level is stored
        // only while the custom flag is set.
        for (int i = 0; i < 5; i++) {
            if (seekBars[i] == seekBar) {
                try {
                    int level = minLevel + ((maxLevel - minLevel) * progress) / 100;
                    equalizer.setBandLevel((short) i, (short) level);
                    Log.i("equalizer ", i + "=" + level);
                    if (settings.isLoudnessEnabled()) {
                        settings.setBandLevel(level, i);
                    }
                    break;
                } catch (Exception e) {

                }

            }

        } // for

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching a slider while a built-in preset is active first saves all five current levels,
        // then selects the custom entry. The spinner listener therefore reloads the levels just
        // saved, and the sliders keep their positions instead of jumping to older stored values.
        if (!settings.isLoudnessEnabled()) {
            for (int i = 0; i < 5; i++) {
                int level = minLevel + ((maxLevel - minLevel) * seekBars[i].getProgress()) / 100;

                settings.setBandLevel(level, i);
            }
            spinner.setSelection(presets.size() - 1);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
