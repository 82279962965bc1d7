/*
 * Static helpers that every Robolectric test calls. startServer starts the station server once and
 * keeps it up until stopServer. prepare resets what a new process would start with, and launch
 * builds MainActivity and waits for stations. idleUntil drives the paused main looper while
 * feeding started services to one shared MusicService controller. The server and the controller
 * live in static fields, so they carry over between tests unless stopServer or prepare clears
 * them.
 */
package com.galronor.radiovietnamonline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.startup.InitializationProvider;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.server.StationServer;
import com.galronor.radiovietnamonline.service.MusicService;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start under Robolectric, as Android would do it: the station server
 * stand-in on the ports the app's strings name, the manifest's content providers, the permissions
 * a user grants, the services the app starts, and the clock.
 */
public final class AppHost {
	private static StationServer server;
	public static ServiceController<MusicService> service;

	private AppHost() {
	}

	public static synchronized void startServer() {
		// A second call while the server runs does nothing, and synchronized stops two callers
		// from starting two servers.
		if (server == null) {
			try {
				server = StationServer.start(8765, 8766, Paths.get("stubs/server"));
			} catch (Exception e) {
				// Start failures, such as a port already in use, become unchecked so that
				// @BeforeClass methods need no throws clause.
				throw new IllegalStateException(e);
			}
		}
	}

	public static synchronized void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	/** Providers and permissions, as Android sets them up before the first activity. */
	public static Common prepare() {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared first, so the provider sets Firebase up with no instances left from an earlier
		// test.
		FirebaseApp.clearInstancesForTest();
		Robolectric.setupContentProvider(FirebaseInitProvider.class);
		Robolectric.setupContentProvider(InitializationProvider.class);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// Dropped so that the next started service intent builds a new MusicService controller for
		// this test's application.
		service = null;
		// statics as a new app process starts with them: no guarded tap yet, no activity that a theme change
		// recreates, no snackbar on screen that a new one must wait for
		ReflectionHelpers.setStaticField(RadioUtils.class, "lastClickTime", 0L);
		ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
				"com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
		return (Common) app;
	}

	/** Starts the launcher activity and waits for the station sync to fill the list. */
	public static ActivityController<MainActivity> launch(Intent intent) {
		prepare();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Common app = (Common) RuntimeEnvironment.getApplication();
		// The wait's result is not checked: a sync that times out after 15 s shows up later in the
		// caller's assertions.
		idleUntil(() -> app.getRadios() != null && !app.getRadios().isEmpty(), 15000);
		return controller;
	}

	/** Runs the clock, handing the services the app started to Android's part, until done. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
		// timeoutMs counts real time, while each round moves the looper's own clock 20 ms,
		// independently of it.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) return true;
			try {
				// The short real sleep lets threads outside the looper run before the next check.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// A last check, so that a condition met right at the deadline still counts. An
		// always-false condition just runs the clock for timeoutMs.
		return done.getAsBoolean();
	}

	/** Delivers every startService/startForegroundService intent to MusicService. */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents for other services are taken off the queue and dropped.
			if (!MusicService.class.getName().equals(intent.getComponent().getClassName())) continue;
			// One controller per prepare: onCreate runs once, and each later intent reaches the
			// same instance through onStartCommand, as with a running service.
			if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
			service.withIntent(intent).startCommand(0, 0);
		}
	}
}
