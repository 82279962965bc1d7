/*
 * Checks the search screen end to end: the search button opens SearchActivity from the main
 * screen, a query without accents matches an accented station name, and tapping the result closes
 * the search and starts that station. StationListTest's tap and playback helpers are reused.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.activity.SearchActivity;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Test
	public void searchIgnoresAccentsAndATapPlays() {
		// The tap debounce field in RadioUtils is static and outlives earlier tests, so it is
		// reset before the first tap.
		ReflectionHelpers.setStaticField(RadioUtils.class, "lastClickTime", 0L);
		MainActivity main = AppHost.launch(new Intent()).get();
		Common app = (Common) RuntimeEnvironment.getApplication();
		main.findViewById(R.id.btnSearch).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		// Other activities may have been started first, such as the splash, so intents are drained
		// until SearchActivity's turns up.
		while (started != null && !SearchActivity.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(app).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		((SearchView) search.findViewById(R.id.search_bar)).setQuery("da nang", false);
		RecyclerView results = search.findViewById(R.id.listSearchView);
		// The wait needs both the adapter count and a laid-out child, because the check reads the
		// child view.
		AppHost.idleUntil(() -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1, 5000);
		assertEquals(1, results.getAdapter().getItemCount());
		assertEquals("Đà Nẵng FM", ((TextView) results.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
		StationListTest.tapRow(results, 0);
		// A tap on a result finishes the search activity before playback is checked.
		assertTrue(search.isFinishing());
		assertTrue(AppHost.idleUntil(() -> StationListTest.plays(app, "r_danang"), 20000));
	}
}
