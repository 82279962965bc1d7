/*
 * Checks a first start against the test server: the splash screen is launched and finishes by
 * itself, the main pager has five pages, and the station list, the app's in-memory radios and the
 * station database all hold the same 12 stations. It also checks that the first-run hint snackbar
 * is attached inside the stations page.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Test
	public void startShowsTheSplashAndFiveTabsWithTheServersStations() {
		MainActivity activity = AppHost.launch(new Intent()).get();
		Common app = (Common) RuntimeEnvironment.getApplication();
		// The splash is the first activity that the main activity starts; it is built from that
		// intent so that it runs on its own.
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertTrue(AppHost.idleUntil(splashActivity::isFinishing, 5000));
		assertEquals(5, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
		RecyclerView list = activity.findViewById(R.id.listview);
		// The stations load asynchronously, so the test waits for the adapter before asserting the
		// count.
		AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12, 5000);
		assertEquals(12, app.getRadios().size());
		assertEquals(12, list.getAdapter().getItemCount());
		// The same 12 stations must also be stored in the database.
		assertEquals(12, new RadioDatabase(app).getAllStations().size());
		// the first-run hint shows inside the stations page, above the bottom bar
		ViewGroup page = (ViewGroup) list.getParent();
		// The hint is looked up from the list's parent page, not from the activity root, so it
		// must be attached inside that page.
		assertTrue(AppHost.idleUntil(() -> page.findViewById(R.id.snackbar_text) != null, 5000));
	}
}
