/*
 * Plays app audio through two paths: one MediaPlayer streams a music track from the app's assets,
 * and an AudioPool handles short sounds addressed by integer handles. The music volume is kept in
 * a field that outlasts any single player, so it carries over to the next track. Most per-sound
 * calls wrap the request in an AudioPool.Command and hand it to the pool rather than acting
 * directly. release() stops the music and quits the pool, so it belongs after all other calls.
 */
package com.dradavex.hamsterfree;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public final class SoundMan {

    // Members
    private final String mAppTag;
    private final Context mContext;
    private final AudioPool mSounds;
    private MediaPlayer mMusicPlayer;
    private float mMusicVolume;

    public SoundMan(final Context context, int maxSounds, int maxCached, int sampleRate, boolean stereo)
    {
        mContext = context;
        mMusicVolume = 1.0f;

        // Get the app/log tag
        mAppTag = mContext.getResources().getString(context.getResources().getIdentifier("logtag", "string", context.getPackageName()));
        Log.d(mAppTag, "Your logtag is '" + mAppTag + "'");

        // Create and start the audio pool
        mSounds = new AudioPool(context, maxSounds, maxCached, sampleRate, stereo, mAppTag);
        mSounds.start();
    }

    public void playMusic(final String filename, int loops) {
        try {
            // Stop any existing music
            stopMusic();

            // Get the file from assets
            final AssetFileDescriptor descriptor = mContext.getAssets().openFd(filename);

            // Load the file
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Only -1 loops forever; any other count, such as 0 or 3, plays the track once because
            // the number is otherwise unused.
            mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMusicPlayer.setLooping(loops == -1);
            // The stored volume is applied here, so a setMusicVolume call made before playMusic
            // still takes effect.
            mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
            // prepare() is synchronous and must come before start(), otherwise the player is in
            // the wrong state to play.
            mMusicPlayer.prepare();
            mMusicPlayer.start();

            // Done, close file
            descriptor.close();
        } catch (IOException e) {
            // The error is only logged, so callers get no signal that playback failed.
            Log.e(mAppTag, "ERROR: Unable to play music file: '" + filename + "'", e);
        }
    }

    public void stopMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            // release() frees the player's native resources, and nulling the field turns later
            // pause, resume and volume calls into no-ops.
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    public void pauseMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
    }

    public void resumeMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.start();
        }
    }

    public boolean isMusicPlaying() {
        // With no player loaded this reports false rather than throwing.
        return mMusicPlayer == null ? false : mMusicPlayer.isPlaying();
    }

    public void setMusicVolume(float volume) {
        // The value is stored even without a player so the next track starts at this volume.
        mMusicVolume = volume;
        if (mMusicPlayer != null) {
            mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
        }
    }

    public float getMusicVolume() {
        return mMusicVolume;
    }

    public int loadSound(final String filename) {
        return mSounds.loadSound(filename, false);
    }

    public void unloadSound(final int sound, boolean silent) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.UNLOAD, sound, silent));
    }

    public int playSound(final int sound, float volume, boolean stream) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PLAY, sound, volume, stream));
        // Returns the same handle it was given, not a separate playback id.
        return sound;
    }

    public void stopSound(final int sound) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.STOP, sound));
    }

    public void pauseSound(final int sound, boolean pause) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PAUSE, sound, pause));
    }

    public void setSoundPitch(final int sound, float pitch) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PITCH, sound, pitch));
    }

    public void setSoundVolume(final int sound, float volume) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.VOLUME, sound, volume));
    }

    public void setSoundLoop(final int sound, boolean loop) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.LOOP, sound, loop));
    }

    public void setSoundPan(final int sound, float pan) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PAN, sound, pan));
    }

    // Convenience function
    public void playSound(final String filename, float volume) {
        // Unlike the handle-based calls, this goes straight to the pool by filename instead of
        // queueing a Command.
        mSounds.playSound(filename, volume);
    }

    public void pauseAllSounds(boolean pause) {
        mSounds.addCommand(new AudioPool.Command(AudioPool.CommandType.PAUSE_ALL, 0, pause));
    }

    public void cacheSoundData(final String filename) {
        mSounds.cacheSoundData(filename);
    }

    // Release all resources
    public void release() {
        // Music is stopped before the pool quits; afterwards neither path should be used.
        stopMusic();
        mSounds.quit();
    }
}
