/*
 * Selecting a tab moves the ViewPager, so texts are read only from the page whose left edge
 * matches the pager's scroll offset. The server is stopped after the last tab. Every PNG is
 * written to a fixed name, so each run overwrites the previous one.
 */
package com.galronor.radiovietnamonline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.galronor.radiovietnamonline.activity.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): the station server stand-in, then the app through its
 * real Common and launcher MainActivity; after the station sync each of the five tabs is shown,
 * described and saved as target/tab-N.png. Run it with ./start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost.startServer();
		MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		ViewPager pager = activity.findViewById(R.id.viewPager);
		BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation_bar);
		for (int tab = 0; tab < 5; tab++) {
			bar.selectTab(tab);
			// An always-false condition just runs the looper and the services for 1.5 s, letting
			// the tab switch and its content settle.
			AppHost.idleUntil(() -> false, 1500);
			View root = activity.getWindow().getDecorView();
			// NATIVE graphics mode makes this draw real pixels, into a bitmap sized to the decor
			// view's laid-out width and height.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// target must already exist, because FileOutputStream does not create directories.
			File file = new File("target/tab-" + tab + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			List<String> texts = new ArrayList<>();
			// When the pager has no page yet, the whole window is read instead.
			collect(pager.getChildAt(0) == null ? root : currentPage(pager), texts);
			System.out.println("TAB " + tab + " (" + file + "): " + String.join(" | ", texts));
		}
		AppHost.stopServer();
	}

	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// When pages are as wide as the pager (width w), page n starts at n × w, and scrollX
			// is also n × w while page n shows.
			if (child.getLeft() == pager.getScrollX()) return child;
		}
		// Falling back to the pager itself reads every page it holds.
		return pager;
	}

	private static void collect(View view, List<String> texts) {
		// Views that are invisible or gone are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines are flattened so that each text stays one entry on the printed line.
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
