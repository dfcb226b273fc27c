package com.brirotec.touba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for an audio screen under Robolectric: it binds and starts the app's services as the
 * system would, and registers the media the device would play (every source plays for ten seconds,
 * but those the test marks as failing).
 */
class ScreenHost {
    static final int DURATION = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /** Data sources (addresses, paths) the device can't play. */
    final Set<String> failingMedia = new HashSet<>();
    ActivityController<? extends AndromoActivity> controller;
    private int startId;

    /**
     * The audio screens the manifest declares whose classes are built.
     */
    static List<Object[]> joinedScreens() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")));
        List<Object[]> screens = new ArrayList<>();
        Matcher m = Pattern.compile("android:name=\"\\.(Audio\\d+)\"").matcher(manifest);
        while (m.find()) {
            try {
                screens.add(new Object[] {Class.forName("com.brirotec.touba." + m.group(1))});
            } catch (ClassNotFoundException notJoined) {
            }
        }
        return screens;
    }

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> failingMedia.stream().map(DataSource::toDataSource).anyMatch(source::equals) ? null : new MediaInfo(DURATION, 0));
        for (String action : new String[] {"START", "PLAY"})
            bind(new Intent("com.brirotec.touba.audio.action." + action, null, app, AudioService.class), audio.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());
    }

    private void bind(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    <T extends AndromoActivity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    <T extends AndromoActivity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
        controller = started;
        settle();
        return started.get();
    }

    /** Stops and destroys the screen and starts it again, as after the app was left and reopened. */
    <T extends AndromoActivity> T restart(Class<T> screen) {
        close();
        return start(screen);
    }

    void close() {
        controller.pause().stop().destroy();
        settle();
    }

    RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    /** Delivers the services the app started and runs queued work until nothing is left. */
    void settle() {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        await(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
                && shadowOf(app).peekNextStartedService() == null ? ++quiet[0] == 3 : (quiet[0] = 0) > 0, 300);
    }

    /** Settles until the condition holds; false when it never did. */
    boolean await(BooleanSupplier condition) {
        return await(condition, 5000);
    }

    private boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Lets playback time pass. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // Robolectric records binds among the started services: the intents screens only bind with
        // (START, and the cache service's plain intent) are not delivered.
        if (intent.getComponent() == null)
            return;
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class && intent.getAction().endsWith("action.START") || cls == AudioCacheService.class && intent.getAction() == null)
                return;
            if (cls == AudioService.class)
                audio.get().onStartCommand(intent, 0, ++startId);
            else if (cls == AudioCacheService.class)
                cache.get().onStartCommand(intent, 0, ++startId);
            else if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void finish() {
        if (controller != null && !controller.get().isDestroyed())
            close();
        cache.destroy();
        audio.destroy();
        ShadowMediaPlayer.resetStaticState();
        // The app's process ends: its in-memory cache index goes with it.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
