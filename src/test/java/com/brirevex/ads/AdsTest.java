package com.brirevex.ads;

import static com.brirevex.ads.SdkHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** A playback whose on_control runs the ads module call named by its label. */
    static final String MODULE_PLAYBACK = String.join("\n",
            "seen = []",
            "def on_start(): pass",
            "def on_interactivity(i): seen.append(('interactive', i))",
            "def on_audio_start(name): seen.append(('start', name))",
            "def on_audio_end(name): seen.append(('end', name))",
            "def on_audio_aborted(name): seen.append(('aborted', name))",
            "def on_shake(g): seen.append('shake')",
            "def on_sharedprefs_change(key): seen.append(('pref', key))",
            "def on_control(label, data):",
            "    if label == 'notify':",
            "        ads.show_sponsored_notification('Sponsor', 'Try it', ads.make_intent({'url': 'http://example.test/'}))",
            "        ads.show_persistent_notification('Game', 'Running', ads.make_intent({'class': data['class']}))",
            "    elif label == 'hide':",
            "        ads.hide_persistent_notification()",
            "    elif label == 'audio':",
            "        return ads.play_audio(data)",
            "    elif label == 'timer':",
            "        ads.set_timer(data['v'], lambda: seen.append('timer'))",
            "    elif label == 'shake':",
            "        ads.set_shake(data['v'])",
            "    elif label == 'prefs':",
            "        ads.set_sharedprefs(data)",
            "        return [ads.get_sharedprefs('level', 0), ads.is_sharedprefs_set('level'), ads.is_sharedprefs_set('nope')]",
            "    elif label == 'open':",
            "        ads.start_activity(ads.make_intent(data))",
            "    elif label == 'device':",
            "        return [ads.package_name(), ads.api_level(), ads.is_local('playback.jmp'), ads.is_local('nope'),",
            "                ads.get_connectivity_info()['active_network_info'], len(ads.screen_dimensions()),",
            "                len(ads.localtime()), ads.is_package_installed(ads.package_name()), ads.brirevex_version()]",
            "    elif label == 'analytics':",
            "        ads.analytics_event('played', {'level': 3})",
            "        ads.analytics_page_view_always('/menu')",
            "    elif label == 'shuffle':",
            "        x = range(20)",
            "        ads.random_shuffle(x)",
            "        return x",
            "    elif label == 'event':",
            "        return ads.java_event('reward', {'coins': data['v']})",
            "    return label");

    Application app;

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    Object seen() {
        return py("seen");
    }

    void awaitSeen(Object... last) throws Exception {
        await(() -> {
            List<?> seen = (List<?>) seen();
            return seen.size() >= last.length
                    && seen.subList(seen.size() - last.length, seen.size()).equals(Arrays.asList(last));
        });
    }

    static List<Object> pair(Object a, Object b) {
        return Arrays.asList(a, b);
    }

    /** Ads.control with one value, which the playback reads as data['v']. */
    static Object control(String label, Object value) {
        return Ads.control(label, Collections.singletonMap("v", value));
    }

    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void appGoesToBackground() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void startReadsConfigInOrderAndActivitiesDriveVisibility() throws Exception {
        write(new File(dataDir(), "config.json"), "{\"SHAKE_THRESHOLD\": 123, \"LOWERED_VOLUME\": 20}");
        File override = new File(app.getFilesDir(), ".brirevex");
        override.mkdirs();
        write(new File(override, "config.json"), "{\"LOWERED_VOLUME\": 30}");
        File shared = new File(Environment.getExternalStorageDirectory(), ".brirevex");
        shared.mkdirs();
        write(new File(shared, "config.json"), "{\"LOWERED_VOLUME\": 99}");
        playback(MODULE_PLAYBACK);
        start();

        assertEquals(123, Ads.SHAKE_THRESHOLD);
        assertEquals(30, Ads.LOWERED_VOLUME);
        assertEquals(10000, Ads.MPLOCK_TIMEOUT);
        assertEquals("com.dradavex.hamsterfree.MyActivity", Ads.REAL_LAUNCH_CLASS);

        ActivityController<MonitoredActivity> activity = Robolectric.buildActivity(MonitoredActivity.class).setup();
        awaitSeen(pair("interactive", true));
        activity.pause();
        idle(2);
        awaitSeen(pair("interactive", false));
        activity.resume();
        awaitSeen(pair("interactive", true));
    }

    @Test
    public void overridePlaybackWinsOverDownloadedOneAndSharedStorageIsIgnored() throws Exception {
        playback("def on_start(): pass\nwhich = 'downloaded'");
        File shared = new File(Environment.getExternalStorageDirectory(), ".brirevex");
        shared.mkdirs();
        write(new File(shared, "playback.jmp"), "def on_start(): pass\nwhich = 'shared'");
        start();
        assertEquals("downloaded", py("which"));

        reset();
        File override = new File(app.getFilesDir(), ".brirevex");
        override.mkdirs();
        write(new File(override, "playback.jmp"), "def on_start(): pass\nwhich = 'override'");
        start();
        assertEquals("override", py("which"));
    }

    @Test
    public void playbackWithoutOnStartIsDropped() throws Exception {
        playback("x = 1");
        start();
        assertNull(Ads.mMiniPython);
        assertNull(Ads.getSplash());
    }

    @Test
    public void notificationsShowAndSponsoredOneHidesWhenAppIsNotVisible() throws Exception {
        playback(MODULE_PLAYBACK);
        start();
        ActivityController<MonitoredActivity> activity = Robolectric.buildActivity(MonitoredActivity.class).setup();
        Map<String, Object> data = new HashMap<>();
        data.put("class", "com.dradavex.hamsterfree.MyActivity");
        Ads.control("notify", data);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Try it", shadowOf(nm).getNotification(Ads.SPONSORED_NOTIFICATION_ID).tickerText);
        assertEquals("Running", shadowOf(nm).getNotification(Ads.PERSISTENT_NOTIFICATION_ID).tickerText);

        appGoesToBackground();
        activity.pause();
        idle(2);
        awaitSeen(pair("interactive", false));
        idle(Ads.SPONSORED_NOTIFICATION_LAG + 1);
        await(() -> shadowOf(nm).getNotification(Ads.SPONSORED_NOTIFICATION_ID) == null);
        assertNotNull(shadowOf(nm).getNotification(Ads.PERSISTENT_NOTIFICATION_ID));
        Ads.control("hide", null);
        assertNull(shadowOf(nm).getNotification(Ads.PERSISTENT_NOTIFICATION_ID));
    }

    @Test
    public void playAudioDucksGamePlayersUntilItEndsOrIsAborted() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        playback(MODULE_PLAYBACK);
        start();
        ActivityController<MonitoredActivity> activity = Robolectric.buildActivity(MonitoredActivity.class).setup();
        MediaPlayer game = new MediaPlayer();
        HostAudioTracker.register(game);
        String url = "http://example.test/jingle.mp3";
        write(Ads.urlToFile(url), "mp3");
        Map<String, Object> audio = new HashMap<>();
        audio.put("url", url);
        audio.put("loweredvolume", 40);

        assertEquals(3000, Ads.control("audio", audio));
        awaitSeen(pair("start", "jingle.mp3"));
        assertEquals(0.4f, shadowOf(game).getLeftVolume(), 0.001f);
        idle(4);
        awaitSeen(pair("end", "jingle.mp3"));
        assertEquals(1f, shadowOf(game).getLeftVolume(), 0.001f);

        Ads.control("audio", audio);
        assertEquals(0.4f, shadowOf(game).getLeftVolume(), 0.001f);
        activity.pause();
        idle(2);
        awaitSeen(pair("aborted", "jingle.mp3"), pair("interactive", false));
        assertEquals(1f, shadowOf(game).getLeftVolume(), 0.001f);
    }

    /** SoundPool whose stream volumes are kept, as a device's are. */
    @Implements(SoundPool.class)
    public static class VolumeKeepingSoundPool extends ShadowSoundPool {
        final Map<Integer, Float> leftVolumes = new HashMap<>();

        @Implementation
        protected void _setVolume(int streamID, float leftVolume, float rightVolume) {
            leftVolumes.put(streamID, leftVolume);
        }
    }

    @Test
    @Config(shadows = VolumeKeepingSoundPool.class)
    public void trackerSetsLiveStreamVolumesAndPassesOnPlayersThatFailToPrepare() throws Exception {
        HostAudioTracker.mCurrentVolume = 40;
        SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        HostAudioTracker.register(pool);
        int stream = HostAudioTracker.SoundPoolPlay(pool, 1, 1f, 1f, 0, 0, 1f);
        HostAudioTracker.android_media_SoundPool_setVolume(pool, stream, 0.5f, 0.5f);
        assertEquals(0.2f, ((VolumeKeepingSoundPool) Shadow.extract(pool)).leftVolumes.get(stream), 0.001f);

        Uri corrupt = Uri.parse("file:///sdcard/corrupt.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, corrupt), new IOException("corrupt"));
        assertNull(HostAudioTracker.android_media_MediaPlayer_create(app, corrupt));
    }

    @Test
    public void timersFireThroughApplyAndWaitWhileAppIsNotInteractive() throws Exception {
        playback(MODULE_PLAYBACK);
        start();
        ActivityController<MonitoredActivity> activity = Robolectric.buildActivity(MonitoredActivity.class).setup();
        awaitSeen(pair("interactive", true));
        control("timer", 5);
        idle(6);
        awaitSeen("timer");

        control("timer", 5);
        activity.pause();
        idle(2);
        awaitSeen(pair("interactive", false));
        idle(30);
        Thread.sleep(200);
        assertEquals(pair("interactive", false), ((List<?>) seen()).get(((List<?>) seen()).size() - 1));
        activity.resume();
        awaitSeen(pair("interactive", true));
        idle(4);
        awaitSeen("timer");
    }

    @Test
    public void shakeReachesPlaybackThroughGestures() throws Exception {
        playback(MODULE_PLAYBACK);
        start();
        Robolectric.buildActivity(MonitoredActivity.class).setup();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        control("shake", true);
        assertTrue(shadow.hasListener(Ads.mGestures));

        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float[][] readings = {{0, 0, 9.8f}, {0, 0, 9.8f}, {15, 12, 9.8f}};
        for (int i = 0; i < readings.length; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(readings[i]).setTimestamp((i + 1) * 200_000_000L).build());
        }
        awaitSeen("shake");
        control("shake", false);
        assertFalse(shadow.hasListener(Ads.mGestures));
    }

    @Test
    public void sharedPrefsIntentsAndDeviceInformation() throws Exception {
        playback(MODULE_PLAYBACK);
        start();
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("level", 7);
        assertEquals(Arrays.asList(7, true, false), Ads.control("prefs", prefs));
        shadowOf(Looper.getMainLooper()).idle();
        awaitSeen(pair("pref", "level"));

        Map<String, Object> intent = new HashMap<>();
        intent.put("action", Intent.ACTION_VIEW);
        intent.put("url", "http://example.test/offer");
        intent.put("campaign", "spring");
        Ads.control("open", intent);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.test/offer", started.getDataString());
        assertEquals("spring", started.getStringExtra("campaign"));

        assertEquals(Arrays.asList(app.getPackageName(), 35, true, false, true, 2, 7, true, 7), Ads.control("device", null));

        @SuppressWarnings("unchecked")
        List<Integer> shuffled = (List<Integer>) Ads.control("shuffle", null);
        List<Integer> sorted = new ArrayList<>(shuffled);
        Collections.sort(sorted);
        assertNotEquals(sorted, shuffled);
        assertEquals(IntStream.range(0, 20).boxed().collect(Collectors.toList()), sorted);
    }

    @Test
    public void analyticsCallsAreReportedWhileEnabled() throws Exception {
        write(new File(dataDir(), "config.json"), "{\"GOOGLE_ANALYTICS_ENABLED\": true}");
        playback(MODULE_PLAYBACK);
        start();
        ShadowLog.clear();
        Ads.control("analytics", null);
        String log = ShadowLog.getLogsForTag(Ads.LOGTAG).toString();
        assertTrue(log, log.contains("Analytics event [none]: played {level=3}"));
        assertTrue(log, log.contains("Analytics pageview [none]: /menu"));
    }

    @Test
    public void controlReachesPlaybackAndJavaEventReachesListener() throws Exception {
        playback(MODULE_PLAYBACK);
        start();
        assertEquals("ping", Ads.control("ping", null));
        assertNull(control("event", 5));
        Ads.registerListener((label, attributes) -> label + ":" + attributes.get("coins"));
        assertEquals("reward:5", control("event", 5));
    }
}
