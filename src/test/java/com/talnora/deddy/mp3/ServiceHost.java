package com.talnora.deddy.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app's services under Robolectric, which records startService
 * calls but runs no service: each started intent is handed to one instance of its service, as
 * Android would, and the services' worker threads and the main looper are run until nothing is
 * left to do. It also gives the host's media player the bundled sounds' media.
 */
final class ServiceHost {

	private final Application application = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<String> bound = new HashSet<>();
	private int startId;

	/** A host for a new process, in which the screen's bindService reaches the audio cache. */
	ServiceHost() {
		bind(AudioCacheService.class);
	}

	/** Gives the host's MediaPlayer its media: each sound lasts one second and prepares at once. */
	static void registerSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	/**
	 * Resets what outlives one run of the app in this JVM: the app's static state and the
	 * process-wide LocalBroadcastManager.
	 */
	static void newProcess() {
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	<T extends Service> T service(Class<T> type) {
		return controller(type).get();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> controller(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (ServiceController<T>) controller;
	}

	/** Lets bindService reach the host's instance of the service, as Android would. */
	void bind(Class<? extends Service> type) {
		IBinder binder = service(type).onBind(new Intent(application, type));
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, type), binder);
		bound.add(type.getName());
	}

	/** Delivers one intent to its service and runs until all is done. */
	void start(Intent intent) {
		deliver(intent);
		runAll();
	}

	private void deliver(Intent intent) {
		if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
			// Robolectric lists a bindService intent among the started ones; Android starts nothing.
			return;
		}
		try {
			Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
			service.onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the started services, their worker threads and the main looper until all are idle. */
	void runAll() {
		for (int round = 0; round < 100; round++) {
			idleWorkers();
			Intent next = shadowOf(application).getNextStartedService();
			if (next == null) {
				return;
			}
			deliver(next);
		}
		throw new AssertionError("The services did not settle");
	}

	/** Runs the main looper until the condition holds, for threads the host does not own. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("Timed out");
	}

	/** Waits for the intent services' worker threads, then runs what they posted. */
	private void idleWorkers() {
		shadowOf(Looper.getMainLooper()).idle();
		for (ServiceController<? extends Service> controller : services.values()) {
			if (controller.get() instanceof IntentService) {
				shadowOf(serviceLooper((IntentService) controller.get())).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Looper serviceLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static MediaPlayer playerOf(PlayerController controller) {
		try {
			Field field = PlayerController.class.getDeclaredField("player");
			field.setAccessible(true);
			return (MediaPlayer) field.get(controller);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
