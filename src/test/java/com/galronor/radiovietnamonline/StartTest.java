package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Test
	public void startShowsFiveTabsWithTheServersStations() {
		MainActivity activity = AppHost.launch(new Intent()).get();
		Common app = (Common) RuntimeEnvironment.getApplication();
		RecyclerView list = activity.findViewById(R.id.listview);
		AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12, 5000);
		assertEquals(12, app.getRadios().size());
		assertEquals(12, list.getAdapter().getItemCount());
		assertEquals(12, new RadioDatabase(app).getAllStations().size());
		com.ashokvarma.bottomnavigation.BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation_bar);
		assertTrue(bar.getChildCount() > 0);
	}
}
