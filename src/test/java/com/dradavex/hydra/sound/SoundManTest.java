/*
 * Exercises SoundMan under Robolectric: loaded and one-shot sound effects played through shadowed
 * AudioTracks, per-stream controls, the sound-data cache, streamed music through a shadowed
 * MediaPlayer, and assets served from an external zip. setUp installs shadow hooks that record
 * every byte written to any track and slow each write, then registers a listener that turns every
 * finished stream or music run into a string in events. Playback runs on other threads, so tests
 * poll events or private fields through await rather than asserting at once. tearDown releases the
 * SoundMan after every test.
 */
package com.dradavex.hydra.sound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundManTest {

    Application app;
    SoundMan sound;
    /**
     * Appended to from playback threads while the test thread reads it, hence a copy-on-write
     * list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Collects the samples written to every track; writers and readers both lock on it because
     * they run on different threads.
     */
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A device's track takes samples as fast as it plays them: here at ten times that speed,
        // in buffers shorter than the test sounds.
        ShadowAudioTrack.setMinBufferSize(1024);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
            try {
                // Treats each 2 bytes as one sample at 22050 Hz and waits a tenth of that real
                // duration: a 2048-byte buffer is about 46 ms of sound, so the sleep is
                // 2048*100/44100 = 4 ms; max keeps at least 1 ms.
                Thread.sleep(Math.max(1, data.length * 100L / (2 * 22050)));
            } catch (InterruptedException e) {
            }
        });
        // Every music source reports a 1000 ms duration, which the music test's idle steps are
        // timed against.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        sound = new SoundMan(app, 2, 3, 22050, false);
        sound.setEventListener(new SoundMan.EventListener() {
            @Override
            public void musicFinished() {
                events.add("music");
            }

            @Override
            public void soundFinished(int streamID) {
                events.add("sound " + streamID);
            }
        });
    }

    @After
    public void tearDown() {
        sound.release();
    }

    /**
     * Checks the condition every 10 ms for up to 10 s and fails with "timed out" after that;
     * exceptions from the condition propagate.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * Plain sliding search; an empty needle matches at position 0 and returns true.
     */
    static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    AudioClip clip(int index) {
        return clip(sound, index);
    }

    /**
     * Reads the private clip list, so index is a clip slot, not a sound or stream id.
     */
    static AudioClip clip(SoundMan soundMan, int index) {
        List<AudioClip> clips = ReflectionHelpers.getField(soundMan, "mSounds");
        return clips.get(index);
    }

    @Test
    public void loadedSoundPlaysItsSamplesAndReportsEachStreamsEnd() throws Exception {
        // Ids start at 1, an unreadable file gives INVALID_ID, and loading an already loaded path
        // again also gives INVALID_ID.
        assertEquals(SoundMan.INVALID_ID, sound.loadSound("sfx/bad.wav"));
        int beep = sound.loadSound("sfx/beep.wav");
        assertEquals(1, beep);
        assertEquals(2, sound.loadSound("sfx/pop.wav"));
        assertEquals(SoundMan.INVALID_ID, sound.loadSound("sfx/beep.wav"));

        CountDownLatch lastWrite = new CountDownLatch(1), replayed = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // A 6000-byte beep written in 2048-byte pieces ends with a 6000 - 2*2048 = 1904-byte
            // write; holding that write keeps the first stream busy until the second play has been
            // issued.
            if (data.length == 6000 % 2048) { // beep's last buffer
                lastWrite.countDown();
                try {
                    replayed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        int first = sound.playSound(beep, 1f, false);
        assertTrue(lastWrite.await(10, TimeUnit.SECONDS));
        // Played again while the first play's last buffer is being written.
        int second = sound.playSound(beep, 1f, false);
        assertNotEquals(first, second);
        replayed.countDown();
        await(() -> events.size() == 2);
        assertEquals(List.of("sound " + first, "sound " + second), events);
        byte[] samples = new byte[200];
        // Skips the 44-byte canonical WAV header so only sample bytes are searched for in what the
        // tracks received.
        System.arraycopy(asset("sfx/beep.wav"), 44, samples, 0, samples.length);
        synchronized (written) {
            assertTrue(contains(written.toByteArray(), samples));
        }

        sound.unloadSound(beep, true);
        // Unloading finishes off the test thread, so the test waits until a new load is given the
        // freed id 1.
        await(() -> sound.loadSound("sfx/pop.wav") == beep);
    }

    /** AudioTrack whose playback rate is kept, as a device's is. */
    @Implements(AudioTrack.class)
    public static class RateKeepingAudioTrack extends ShadowAudioTrack {
        /**
         * Starts at 0 and only changes through native_set_playback_rate.
         */
        int rate;

        @Implementation
        protected int native_set_playback_rate(int sampleRateInHz) {
            rate = sampleRateInHz;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_get_playback_rate() {
            return rate;
        }
    }

    @Test
    @Config(shadows = RateKeepingAudioTrack.class)
    public void streamControlsPauseLoopStopPanPitchAndUnloadAtEnd() throws Exception {
        int beep = sound.loadSound("sfx/beep.wav");
        // Looping at volume 0.5, so the stream cannot end by itself while its controls are
        // checked.
        int stream = sound.playSound(beep, 0.5f, true);
        sound.setSoundPan(stream, 0.2f);
        sound.setSoundVolume(stream, 0.8f);
        sound.setSoundPitch(stream, 2f);
        AudioTrack track = ReflectionHelpers.getField(clip(0), "mTrack");
        // Gives the playback thread time to apply the queued pan, volume and pitch; pitch 2
        // doubles 22050 to 44100.
        Thread.sleep(300);
        assertEquals(44100, track.getPlaybackRate());
        assertFalse(events.contains("sound " + stream));
        // Pan 0.2 is expected to leave the right side at 1 and lower the left to 0.4, while
        // mVolume keeps the plain 0.8.
        assertEquals(0.4f, (float) ReflectionHelpers.getField(clip(0), "mLVolume"), 0.001f);
        assertEquals(1f, (float) ReflectionHelpers.getField(clip(0), "mRVolume"), 0.001f);
        assertEquals(0.8f, (float) ReflectionHelpers.getField(clip(0), "mVolume"), 0.001f);
        sound.setSoundPan(stream, -0.2f);
        // Waits because the new pan reaches the clip asynchronously; -0.2 mirrors the earlier
        // sides.
        await(() -> (float) ReflectionHelpers.getField(clip(0), "mRVolume") < 0.5f);
        assertEquals(1f, (float) ReflectionHelpers.getField(clip(0), "mLVolume"), 0.001f);
        assertEquals(0.4f, (float) ReflectionHelpers.getField(clip(0), "mRVolume"), 0.001f);

        // While paused, turning looping off must not let the stream end; it only ends once
        // resumed.
        sound.pauseSound(stream, true);
        sound.setSoundLoop(stream, false);
        Thread.sleep(300);
        assertFalse(events.contains("sound " + stream));
        sound.pauseSound(stream, false);
        await(() -> events.contains("sound " + stream));

        // The earlier stream's id no longer reaches the clip; unloading lets the sound end first.
        int again = sound.playSound(beep, 1f, true);
        // Stopping the old id must leave the new looping play running, so the clip stays
        // unavailable.
        sound.stopSound(stream);
        Thread.sleep(200);
        assertFalse(clip(0).available);
        sound.unloadSound(beep, false);
        await(() -> events.contains("sound " + again));
        await(() -> clip(0).available);
        // Freed, the clip plays its next sound at the track's own rate.
        assertEquals(22050, track.getPlaybackRate());
    }

    @Test
    public void loopShorterThanOneBufferStillTakesCommands() throws Exception {
        // setUp sets the size back to 1024 for every test, so this larger buffer holds only here.
        ShadowAudioTrack.setMinBufferSize(4096);
        SoundMan wide = new SoundMan(app, 1, 1, 22050, false);
        try {
            int stream = wide.playSound(wide.loadSound("sfx/beep.wav"), 1f, true);
            Thread.sleep(200);
            wide.stopSound(stream);
            // The stop command must still reach the single clip, whose track has to end up
            // stopped.
            await(() -> clip(wide, 0).getState() == AudioTrack.PLAYSTATE_STOPPED);
        } finally {
            wide.release();
        }
    }

    @Test
    public void oneShotsPlayPannedAndFreeTheirClips() throws Exception {
        sound.playSound("sfx/beep.wav", 1f);
        sound.playSound("sfx/pop.wav", 1f, 1f, -0.2f);
        // Right after a one-shot starts by path, its clip is busy; both clips become free once
        // each sound ends, and each sends one event.
        assertFalse(clip(1).available);
        await(() -> clip(0).available && clip(1).available);
        assertEquals(2, events.size());
    }

    @Test
    public void cacheEvictsOldestUnreferencedFile() throws Exception {
        SoundMan one = new SoundMan(app, 1, 2, 22050, false);
        try {
            one.cacheSoundData("sfx/beep.wav");
            one.cacheSoundData("music/theme.wav");
            // Loading beep makes it the newest; unloaded, it is no longer referenced.
            one.unloadSound(one.loadSound("sfx/beep.wav"), true);
            // Waits for the clip to be freed before clearing the log, so only the logs of the
            // loads below are compared.
            await(() -> clip(one, 0).available);
            ShadowLog.clear();
            int pop = one.loadSound("sfx/pop.wav");
            one.cacheSoundData("music/theme.wav");
            one.cacheSoundData("sfx/beep.wav");
            List<String> ejected = new java.util.ArrayList<>();
            // Failures to load also match the filter, so any such error breaks the equality below.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libhamster"))
                if (item.msg.startsWith("Ejecting") || item.msg.startsWith("ERROR: Couldn't")) ejected.add(item.msg);
            // Expected order: loading pop ejects theme, the oldest unreferenced file, since beep
            // was touched later; caching theme again then ejects beep, and caching beep again
            // ejects theme.
            assertEquals(List.of("Ejecting audio file 'music/theme.wav' from cache",
                    "Ejecting audio file 'sfx/beep.wav' from cache",
                    "Ejecting audio file 'music/theme.wav' from cache"), ejected);
            assertNotEquals(SoundMan.INVALID_ID, pop);
        } finally {
            one.release();
        }
    }

    void idle(int millis) {
        // Moves the main looper's clock forward, which runs the MediaPlayer completion callbacks
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void musicPlaysItsCountThenFinishesAndLoopsForNegative() throws Exception {
        sound.playMusic("music/theme.wav", 2);
        assertTrue(sound.isMusicPlaying());
        // With a count of 2 and 1000 ms per run, music is still playing at 1100 ms and has
        // finished by 2200 ms, sending exactly one event.
        idle(1100);
        assertTrue(sound.isMusicPlaying());
        assertFalse(events.contains("music"));
        idle(1100);
        assertEquals(List.of("music"), events);

        sound.playMusic("music/theme.wav", -1);
        MediaPlayer player = ReflectionHelpers.getField(sound, "mMusicPlayer");
        sound.setMusicVolume(0.5f);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
        // Reducing to 50 halves the 0.5 music volume to 0.25; restoreVolumes undoes it before
        // looping continues.
        ReflectionHelpers.callStaticMethod(com.brirevex.ads.HostAudioTracker.class, "reduceVolumes",
                ReflectionHelpers.ClassParameter.from(int.class, 50));
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0.001f);
        ReflectionHelpers.callStaticMethod(com.brirevex.ads.HostAudioTracker.class, "restoreVolumes");
        // A count of -1 keeps looping past five durations, and stopping music later adds no
        // further event.
        idle(5000);
        assertTrue(sound.isMusicPlaying());
        sound.pauseMusic();
        assertFalse(sound.isMusicPlaying());
        sound.resumeMusic();
        assertTrue(sound.isMusicPlaying());
        sound.stopMusic();
        assertFalse(sound.isMusicPlaying());
        assertEquals(List.of("music"), events);
    }

    @Test
    public void externalZipServesAssetsAndBadZipFallsBack() throws Exception {
        File zip = new File(app.getFilesDir(), "expansion.zip");
        byte[] wav = asset("sfx/pop.wav");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/readme.txt"));
            out.write("compressed, so not served".getBytes());
            // Stored entries need size and CRC set before writing, as ZipOutputStream requires;
            // the readme entry uses the default compression.
            ZipEntry entry = new ZipEntry("assets/sfx/zipped.wav");
            CRC32 crc = new CRC32();
            crc.update(wav);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(wav.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(wav);
        }
        sound.setExternalAssetFile(zip.getPath());
        // With a zip set, beep is looked for only in the zip and is not found there.
        assertEquals(SoundMan.INVALID_ID, sound.loadSound("sfx/beep.wav"));
        int zipped = sound.loadSound("sfx/zipped.wav");
        assertEquals(1, zipped);
        int stream = sound.playSound(zipped, 1f, false);
        await(() -> events.contains("sound " + stream));
        sound.playMusic("sfx/zipped.wav", 1);
        assertTrue(sound.isMusicPlaying());

        sound.setExternalAssetFile(new File(app.getFilesDir(), "missing.zip").getPath());
        // A missing zip makes loads fall back to the app's own assets, so beep gets id 2.
        assertEquals(2, sound.loadSound("sfx/beep.wav"));
        File bad = new File(app.getFilesDir(), "bad.zip");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a zip".getBytes());
        }
        sound.setExternalAssetFile(bad.getPath());
        sound.unloadSound(2, true);
        // A file that is not a zip falls back the same way, so beep loads again into its freed id
        // 2.
        await(() -> sound.loadSound("sfx/beep.wav") == 2);
    }
}
