/*
 * Robolectric tests for the More tab and the schedule page: choosing a theme, the extra items the
 * server supplies with their "new" dots, the folder dialog, and the schedule WebView's signed
 * load, JavaScript bridge, link routing and error page. One local server is started for the whole
 * class. Each tab test launches MainActivity through AppHost, waits until the server's items are
 * stored in the "ActionMoreNew" setting, and then selects tab 4. The tests find an extra item by a
 * view tag that contains '@'. They build that item's seen-version setting key as the hashCode of
 * the tag cut at its last '@'. Because the theme test changes the process-wide default night mode,
 * that mode is saved before each test and restored after it.
 */
package com.galronor.radiovietnamonline;

import static com.galronor.radiovietnamonline.UserStationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.galronor.radiovietnamonline.activity.AlarmDetailsActivity;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.activity.MoreFragment;
import com.galronor.radiovietnamonline.activity.ScheduleActivity;
import com.galronor.radiovietnamonline.activity.WebAppBridge;
import com.galronor.radiovietnamonline.activity.WebViewActivity;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private Common app;
	/**
	 * AppCompatDelegate keeps the default night mode in a static field, so without this saved
	 * value the dark theme set by one test would carry into later tests.
	 */
	private int nightMode;
	/**
	 * Kept in a field so the theme test can call controller.get() again and reach the activity
	 * instance that the theme change recreated.
	 */
	private ActivityController<MainActivity> controller;

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Before
	public void setUp() {
		app = (Common) RuntimeEnvironment.getApplication();
		nightMode = AppCompatDelegate.getDefaultNightMode();
	}

	@After
	public void tearDown() {
		AppCompatDelegate.setDefaultNightMode(nightMode);
	}

	/**
	 * Returns the first activity instance; a test that changes the theme must ask the controller
	 * for the recreated one.
	 */
	private MainActivity launchOnMoreTab() {
		controller = AppHost.launch(new Intent());
		MainActivity main = controller.get();
		// The items appear only once the server's fetch has stored "ActionMoreNew", so selecting
		// tab 4 before this wait could show an empty list.
		AppHost.idleUntil(() -> RadioUtils.getStringSetting(app, "ActionMoreNew", null) != null, 15000);
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(4);
		// A condition that is never true makes idleUntil run the loopers for the whole 200 ms,
		// which lets the tab switch finish.
		AppHost.idleUntil(() -> false, 200);
		return main;
	}

	/** The More tab's server items, in the order shown. */
	private static List<View> extraItems(MainActivity main) {
		ViewGroup box = main.findViewById(R.id.ll_activity_more);
		List<View> items = new ArrayList<>();
		for (int i = 0; i < box.getChildCount(); i++) {
			Object tag = box.getChildAt(i).getTag();
			if (tag != null && tag.toString().contains("@")) items.add(box.getChildAt(i));
		}
		return items;
	}

	private static MoreFragment more(MainActivity main) {
		// Returns null when no MoreFragment is attached, and callers dereference the result
		// directly.
		for (Object f : main.getSupportFragmentManager().getFragments()) if (f instanceof MoreFragment) return (MoreFragment) f;
		return null;
	}

	/**
	 * True while the item's imgActionNoti marker is visible, which these tests treat as "this
	 * version not yet opened".
	 */
	private static boolean dot(View item) {
		return item.findViewById(R.id.imgActionNoti).getVisibility() == View.VISIBLE;
	}

	@Test
	public void darkThemeIsStoredAndAppliedAndTheTabsReachTheRecreatedPages() {
		MainActivity main = launchOnMoreTab();
		// Opens the theme dialog; the wait below is needed because the DialogFragment is added
		// through the fragment manager rather than at once.
		main.findViewById(R.id.ll_action_theme).performClick();
		AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("ThemeDialogFragment") != null, 2000);
		Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ThemeDialogFragment")).getDialog();
		// The second option is the dark one, as the next two assertions show: it is stored as
		// "dark" and the night mode is set to yes.
		dialog.findViewById(R.id.ll_action_theme2).performClick();
		assertEquals("dark", RadioUtils.getStringSetting(app, "themePref", null));
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

		// Switching the night mode recreates MainActivity, so the controller's instance changes;
		// the test waits up to 5 s for that.
		assertTrue(AppHost.idleUntil(() -> controller.get() != main, 5000));
		MainActivity now = controller.get();
		View item = extraItems(now).get(0);
		item.performClick();
		// the server raises the item's version past the one just opened
		String tag = item.getTag().toString();
		RadioUtils.saveStringSetting(app, String.valueOf(tag.substring(0, tag.lastIndexOf('@')).hashCode()), "0");
		BottomNavigationBar bar = now.findViewById(R.id.bottom_navigation_bar);
		bar.selectTab(0);
		// Leaving the tab and coming back makes the More page rebuild its items on the recreated
		// activity, so the dot must show again.
		bar.selectTab(4);
		assertTrue(dot(extraItems(now).get(0)));
	}

	@Test
	public void extraItemOpensItsPageAndLosesItsDot() {
		MainActivity main = launchOnMoreTab();
		List<View> items = extraItems(main);
		// The local server supplies exactly two extra items.
		assertEquals(2, items.size());
		View item = items.get(0);
		assertTrue(dot(item));
		item.performClick();
		String page = app.getString(R.string.radioUrl) + "page/r_tintuc.html";
		// Builds a real WebViewActivity from the intent that started returns for that class, so
		// the page URL and title can be checked.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
		assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Nghe Tin Tức 24h trên web", web.getTitle().toString());
		// Rebuilding the list picks up the version just saved by the click: the opened first item
		// loses its dot and the second keeps its own.
		more(main).loadActionItems();
		assertTrue(!dot(extraItems(main).get(0)) && dot(extraItems(main).get(1)));
	}

	@Test
	public void scheduleLoadsSignedAndItsTimerOpensAPrefilledAlarm() throws Exception {
		MainActivity main = launchOnMoreTab();
		int index = 0;
		while (!"r_giaothong".equals(app.getRadios().get(index).getFileName())) index++;
		// Selects the station whose file name is r_giaothong, so the schedule URL carries
		// imgNm=r_giaothong.
		app.setStationIndex(index);
		main.findViewById(R.id.ll_item_schedule).performClick();
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, started(ScheduleActivity.class)).setup().get();
		WebView view = schedule.findViewById(R.id.webView);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith(app.getString(R.string.radioApi) + "schedule?imgNm=r_giaothong&c_code="));
		Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec("HMAC_SECRET_PLACEHOLDER".getBytes(), "HmacSHA512"));
		// The X-CSRF-TOKEN header must be the HMAC-SHA512 of the full URL's bytes. BigInteger with
		// signum 1 reads the 64-byte digest as positive, and %0128x pads it to 128 hex digits, so
		// a digest that starts with a zero byte still matches.
		assertEquals(String.format("%0128x", new java.math.BigInteger(1, mac.doFinal(url.getBytes()))), headers.get("X-CSRF-TOKEN"));
		// The user_id header is the device's ANDROID_ID.
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), headers.get("user_id"));
		// In this test the theme header is the string "false".
		assertEquals("false", headers.get("theme"));

		String html;
		// Fetches the same page from the local server to read the TIMER call its script would
		// make.
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Captures the single-quoted argument of callAPI('TIMER', '...') in the page.
		Matcher call = Pattern.compile("callAPI\\('TIMER', '([^']+)'\\)").matcher(html);
		assertTrue(call.find());
		((WebAppBridge) shadowOf(view).getJavascriptInterface("RadioVietNamOnline")).callAPI("TIMER", call.group(1));
		AlarmDetailsActivity alarm = Robolectric.buildActivity(AlarmDetailsActivity.class, started(AlarmDetailsActivity.class)).setup().get();
		TimePicker on = alarm.findViewById(R.id.setOnTimeBtn), off = alarm.findViewById(R.id.setOffTimeBtn);
		// Minutes print without padding, so 7:00 on and 9:00 off read "7:0-9:0".
		assertEquals("7:0-9:0", on.getCurrentHour() + ":" + on.getCurrentMinute() + "-" + off.getCurrentHour() + ":" + off.getCurrentMinute());
		assertEquals("Giao Thông FM", ((Spinner) alarm.findViewById(R.id.spinner)).getSelectedItem());
	}

	@Test
	public void extraItemsAreTaggedOnceAndShowTheirDotUntilTheirVersionIsOpened() {
		MainActivity main = launchOnMoreTab();
		// Stores three items in place of the server's. The seen version of A is 1 against a served
		// 2, the seen version of B equals its served 2, and C has no seen version.
		RadioUtils.saveStringSetting(app, "ActionMoreNew", "[{actionIcon:'i',actionLink:'http://h/a',actionText:'A',actionVer:'2'},"
				+ "{actionIcon:'i',actionLink:'http://h/b',actionText:'B',actionVer:'2'},"
				+ "{actionIcon:'i',actionLink:'market://details?id=p.q',actionText:'C',actionVer:'1'}]");
		RadioUtils.saveStringSetting(app, String.valueOf("http://h/a@A".hashCode()), "1");
		RadioUtils.saveStringSetting(app, String.valueOf("http://h/b@B".hashCode()), "2");
		MoreFragment more = more(main);
		more.loadActionItems();
		// Loading twice must still give three items, so a reload replaces the earlier rows rather
		// than adding to them.
		more.loadActionItems();
		List<View> items = extraItems(main);
		assertEquals(3, items.size());
		// C is shown first, so in this case the rows run in reverse of the stored array: C with a
		// dot, B without, A with a dot.
		assertEquals("market://details?id=p.q@C@1", items.get(0).getTag());
		assertTrue(dot(items.get(0)) && !dot(items.get(1)) && dot(items.get(2)));
		items.get(0).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=p.q"), store.getData());
		// Opening an item stores its served version under the key of its link@text, so its dot
		// stays off until the version is raised.
		assertEquals("1", RadioUtils.getStringSetting(app, String.valueOf("market://details?id=p.q@C".hashCode()), null));
	}

	@Test
	public void bridgeParsesTimerParamsAndOtherLinksLeaveTheWebView() {
		AppHost.prepare();
		// Builds ScheduleActivity directly, without MainActivity, after AppHost.prepare.
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, new Intent()).setup().get();
		WebView view = schedule.findViewById(R.id.webView);
		WebAppBridge bridge = (WebAppBridge) shadowOf(view).getJavascriptInterface("RadioVietNamOnline");
		// The parameters are split on '@' into on hour, on minute, off hour, off minute and name;
		// the trailing "x" does not show in any extra checked below.
		bridge.callAPI("TIMER", "7@30@8@5@Morning@x");
		Intent timer = started(AlarmDetailsActivity.class);
		// An id extra of -1 is what the test expects for a timer the bridge creates.
		assertEquals(-1L, timer.getLongExtra("id_set_timer", 0));
		assertEquals("7 30 8 5 Morning", timer.getIntExtra("radioH", -1) + " " + timer.getIntExtra("radioM", -1) + " "
				+ timer.getIntExtra("radioHS", -1) + " " + timer.getIntExtra("radioMS", -1) + " " + timer.getStringExtra("radioNm"));
		bridge.callAPI("TIMER", null);
		bridge.callAPI(null, "x");
		// Neither a null parameter string nor a null action starts anything.
		assertNull(shadowOf(app).getNextStartedActivity());
		bridge.callAPI("OPEN", "https://example.org/p");
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.org/p"), open.getData());
		// OPEN hands the link to an outside browsable ACTION_VIEW with no component set, so the
		// system chooses the app.
		assertTrue(Intent.ACTION_VIEW.equals(open.getAction()) && open.hasCategory(Intent.CATEGORY_BROWSABLE) && open.getComponent() == null);

		WebViewClient client = shadowOf(view).getWebViewClient();
		String api = app.getString(R.string.radioApi) + "schedule?imgNm=r_hue";
		// A URL on the app's own API is loaded inside the WebView and returns true, and no
		// activity is started.
		assertTrue(client.shouldOverrideUrlLoading(view, api));
		assertEquals(api, shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(app).getNextStartedActivity());
		client.shouldOverrideUrlLoading(view, "tel:0123");
		// A tel: link is turned into ACTION_DIAL.
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/q"));
		assertEquals(Uri.parse("https://example.org/q"), shadowOf(app).getNextStartedActivity().getData());
		// Any other https link is handed to an outside view, and the WebView keeps the API page it
		// had.
		assertEquals(api, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void folderItemShowsTheAppFolderWhereNoStoragePermissionIsGranted() {
		MainActivity main = launchOnMoreTab();
		// With both storage permissions denied, the folder row must show the app's own external
		// files folder.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.ll_action_dir).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(main.getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath(),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void scheduleLinksToAMissingDialerOrMailAppAreDropped() {
		AppHost.prepare();
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, new Intent()).setup().get();
		WebView view = schedule.findViewById(R.id.webView);
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity resolves an intent, so this checks that dial and mail links with no handler are
		// still consumed without a crash.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0123"));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:a@example.org"));
	}

	/** A request of the page itself or, with mainFrame false, of one of its images. */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		// Only the URL and isForMainFrame matter to the client here; the other methods return
		// fixed values.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}

	@Test
	public void scheduleShowsTheErrorOnlyWhenThePageItselfFails() {
		AppHost.prepare();
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, new Intent()).setup().get();
		WebView view = schedule.findViewById(R.id.webView);
		WebViewClient client = shadowOf(view).getWebViewClient();
		WebResourceError timeout = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
			public CharSequence getDescription() { return "timeout"; }
		};
		// A failed image is a sub-resource, so no error page may be loaded into the WebView.
		client.onReceivedError(view, request("http://127.0.0.1:8765/logo/x.png", false), timeout);
		assertNull(shadowOf(view).getLastLoadData());
		// The request reuses the page's last loaded URL as the main frame, so the error page with
		// the timeout text must replace it.
		client.onReceivedError(view, request(shadowOf(view).getLastLoadedUrl(), true), timeout);
		assertTrue(shadowOf(view).getLastLoadData().data.contains(app.getString(R.string.connect_timeout)));
	}
}
