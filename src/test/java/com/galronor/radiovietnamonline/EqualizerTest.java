/*
 * Checks the equalizer screen and how MusicService applies its settings. Nested shadows act as a
 * device's effect engines by answering AudioEffect parameter queries with fixed band, preset and
 * strength values. Before each test, the four effect types are registered and the
 * EqualizerPreferences singleton is cleared. applied() reads MusicService's private AudioEffects
 * by reflection, so the test can compare what was applied with what the screen or the preferences
 * set.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import androidx.appcompat.widget.SwitchCompat;
import com.galronor.radiovietnamonline.activity.EqualizerActivity;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.service.MusicService;
import com.galronor.radiovietnamonline.equalizer.AnalogController;
import com.galronor.radiovietnamonline.equalizer.AudioEffects;
import com.galronor.radiovietnamonline.equalizer.EqualizerPreferences;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.UUID;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.DeviceEqualizer.class, EqualizerTest.DeviceBassBoost.class,
		EqualizerTest.DeviceVirtualizer.class})
public class EqualizerTest {
	/** The device's effect engines: Robolectric's have no strength, level range, centre frequencies or presets. */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			// duplicate leaves the caller's buffer order and position untouched. A query holds the
			// parameter id as an int at offset 0 and, for per-band or per-preset queries, the
			// index at offset 4.
			ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
			ByteBuffer v = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
			switch (p.getInt(0)) {
				case Equalizer.PARAM_BAND_LEVEL:
				case Equalizer.PARAM_CURRENT_PRESET: v.putShort((short) 0); break;
				case Equalizer.PARAM_LEVEL_RANGE: v.putShort((short) -1500).putShort((short) 1500); break;
				// Centre frequencies are in milliHertz, as Equalizer reports them, and grow
				// fourfold per band: 60000, 240000, 960000, 3840000 and 15360000 for bands 0 to 4.
				case Equalizer.PARAM_CENTER_FREQ: v.putInt(60000 << (2 * p.getInt(4))); break;
				case Equalizer.PARAM_GET_NUM_OF_PRESETS: v.putShort((short) 3); break;
				// Presets 0 to 2 are named "Preset" followed by their index.
				case Equalizer.PARAM_GET_PRESET_NAME: v.put(("Preset" + p.getInt(4)).getBytes()); break;
				default: return super.getDefaultParameter(param);
			}
			// flip sets the limit to the bytes written and the position to 0, so the reader sees
			// only this value.
			v.flip();
			return Optional.of(v);
		}
	}

	static Optional<ByteBuffer> strength(ByteBuffer param) {
		// Only parameter id 1 gets an answer, a zeroed two-byte value; every other id gets an
		// empty Optional. The BassBoost and Virtualizer shadows share this method.
		return param.order(ByteOrder.nativeOrder()).getInt(0) == 1 ? Optional.of(ByteBuffer.allocate(2)) : Optional.empty();
	}

	@Implements(BassBoost.class)
	public static class DeviceBassBoost extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			return strength(param);
		}
	}

	@Implements(Virtualizer.class)
	public static class DeviceVirtualizer extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			return strength(param);
		}
	}

	private Common app;

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Before
	public void effects() throws Exception {
		// Each type is added to Robolectric's effect list under a random UUID, as a device
		// offering it would report.
		for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
				AudioEffect.EFFECT_TYPE_VIRTUALIZER, AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER})
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
					AudioEffect.EFFECT_INSERT, "device", "host"));
		// Cleared by reflection, because otherwise the static instance would keep the previous
		// test's application.
		java.lang.reflect.Field instance = EqualizerPreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The effects MusicService holds for the playing session. */
	private AudioEffects applied() throws Exception {
		java.lang.reflect.Field f = MusicService.class.getDeclaredField("audioEffects");
		f.setAccessible(true);
		return (AudioEffects) f.get(app.getMusicService());
	}

	private void play(String key) {
		int station = 0;
		while (!app.getRadios().get(station).getFileName().equals(key)) station++;
		app.startPlayback(station, false);
		assertTrue(AppHost.idleUntil(() -> app.getMusicService() != null && app.getMusicService().radioPlaying, 5000));
	}

	@Test
	public void settingsChangedOnTheScreenAreKeptAndAppliedToThePlayingSession() throws Exception {
		MainActivity main = AppHost.launch(new Intent()).get();
		app = (Common) RuntimeEnvironment.getApplication();
		main.findViewById(R.id.ll_item_equalizer).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(EqualizerActivity.class.getName(), open.getComponent().getClassName());
		EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class, open).setup().get();
		screen.findViewById(R.id.switchEnable).performClick();
		((Spinner) screen.findViewById(R.id.spinner)).setSelection(3);
		// Selecting item 3 is expected to switch loudness on in the preferences, which this line
		// waits for.
		AppHost.idleUntil(() -> EqualizerPreferences.getInstance(app).isLoudnessEnabled(), 2000);
		int[] bars = {R.id.mySeekBar0, R.id.mySeekBar1, R.id.mySeekBar2, R.id.mySeekBar3, R.id.mySeekBar4};
		// The expected levels fit level = (progress − 50) × 30 millibels: progress 80 gives 900,
		// and 20 gives −900.
		int[] progress = {80, 60, 50, 30, 20}, levels = {900, 300, 0, -600, -900};
		for (int i = 0; i < 5; i++) ((SeekBar) screen.findViewById(bars[i])).setProgress(progress[i]);
		((AnalogController) screen.findViewById(R.id.bassSeekBar)).setProgress(16);
		((AnalogController) screen.findViewById(R.id.virtualSeekBar)).setProgress(10);
		screen.findViewById(R.id.btnClose).performClick();

		// A second screen built from the same intent shows that the settings were stored, not just
		// held by the first screen's views.
		EqualizerActivity again = Robolectric.buildActivity(EqualizerActivity.class, open).setup().get();
		AppHost.idleUntil(() -> false, 200);
		assertTrue(((SwitchCompat) again.findViewById(R.id.switchEnable)).isChecked());
		assertEquals(80, ((SeekBar) again.findViewById(bars[0])).getProgress());

		play("r_bolero");
		Equalizer eq = applied().getEqualizer();
		assertTrue(eq.getEnabled());
		for (int i = 0; i < 5; i++) assertEquals(levels[i], eq.getBandLevel((short) i));
		// Bass 16 and virtualizer 10 are expected as 842 and 526, the same ratio of about 52.6 per
		// step.
		assertEquals(842, applied().getBassBoost().getRoundedStrength());
		assertEquals(526, applied().getVirtualizer().getRoundedStrength());
		assertEquals(2000, (int) applied().getLoudnessEnhancer().getTargetGain());
	}

	@Test
	public void aPresetIsAppliedAsAPresetAndTheManualCurveAsItsFiveBands() throws Exception {
		AppHost.launch(new Intent());
		app = (Common) RuntimeEnvironment.getApplication();
		EqualizerPreferences prefs = EqualizerPreferences.getInstance(app);
		prefs.setEqualizerEnabled(true);
		prefs.setCurrentPreset(2);
		for (int i = 0; i < 5; i++) prefs.setBandLevel(100 * (i + 1), i);
		play("r_hanoi90");
		// With preset 2 chosen, the equalizer reports that preset, and band 4 reads the shadow's
		// default 0, not the stored 500.
		assertEquals(2, applied().getEqualizer().getCurrentPreset());
		assertEquals(0, applied().getEqualizer().getBandLevel((short) 4));

		prefs.setLoudnessEnabled(true);
		// Switching to station 1 after another setting has changed applies the effects again, now
		// as the manual curve: preset 0 and bands 100 to 500.
		app.getMusicService().selectRadio(1);
		assertEquals(0, applied().getEqualizer().getCurrentPreset());
		for (int i = 0; i < 5; i++) assertEquals(100 * (i + 1), applied().getEqualizer().getBandLevel((short) i));
	}

	/** A device whose equalizer has three bands: asking for a fourth band's level fails. */
	@Implements(Equalizer.class)
	public static class ThreeBandEqualizer extends DeviceEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			// Only the band count changes, to 3; every other query goes on to DeviceEqualizer.
			if (param.duplicate().order(ByteOrder.nativeOrder()).getInt(0) != Equalizer.PARAM_NUM_BANDS)
				return super.getDefaultParameter(param);
			return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, (short) 3));
		}

		@Implementation
		protected short getBandLevel(short band) {
			// Bands 3 and 4 fail as they do on such a device, while bands 0 to 2 read 0.
			if (band >= 3) throw new IllegalArgumentException("AudioEffect: bad parameter value");
			return 0;
		}
	}

	@Test
	@Config(shadows = ThreeBandEqualizer.class)
	public void aPresetOnAThreeBandDeviceKeepsThePresetList() {
		AppHost.prepare();
		EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		Spinner spinner = screen.findViewById(R.id.spinner);
		spinner.setSelection(1);
		AppHost.idleUntil(() -> false, 200);
		// Choosing preset 1 must leave the preset spinner visible even though band 3 cannot be
		// read.
		assertEquals(View.VISIBLE, spinner.getVisibility());
	}
}
