/*
 * Keeps weak-reference registries of MediaPlayer, SoundPool and AudioTrack instances together with
 * the volume last requested for each, and scales every volume it applies by the global percentage
 * mCurrentVolume. Callers create or register players and then use the wrapper play and setVolume
 * methods instead of the platform ones, so each request is stored clamped to 0..1 and the scaled
 * value goes to the device. reduceVolumes and restoreVolumes change the percentage and re-apply
 * all stored volumes through setVolumes. The weak references let players be garbage collected, and
 * entries whose players are gone are pruned only inside setVolumes.
 */
package com.brirevex.ads;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HostAudioTracker {

    /**
     * Percentage applied to every volume; 100 leaves requests unchanged. reduceVolumes sets it
     * without a range check, and restoreVolumes resets it to 100.
     */
    static int mCurrentVolume = 100;

    /**
     * Registry entry for one MediaPlayer, holding the clamped stereo volume last requested through
     * the wrappers; it starts at full volume.
     */
    static class MediaPlayerInfo {
        WeakReference<MediaPlayer> mp;
        float leftVolume = 1.0f;
        float rightVolume = 1.0f;

        MediaPlayerInfo(MediaPlayer mp)
        {
            this.mp = new WeakReference<MediaPlayer>(mp);
        }
    };

    static List<MediaPlayerInfo> mMediaPlayers = new ArrayList<MediaPlayerInfo>();

    static class SoundPoolInfo {
        WeakReference<SoundPool> sp;
        /**
         * Flat per-stream table: stream ID n keeps its left volume at index 2n and its right
         * volume at 2n+1. It starts empty and grows in setStreamVolume.
         */
        float[] volumes = {};

        SoundPoolInfo(SoundPool sp)
        {
            this.sp = new WeakReference<SoundPool>(sp);
        }
    };

    static List<SoundPoolInfo> mSoundPools = new ArrayList<SoundPoolInfo>();

    static class AudioTrackInfo {
        WeakReference<AudioTrack> at;
        float leftVolume = 1.0f;
        float rightVolume = 1.0f;

        AudioTrackInfo(AudioTrack at)
        {
            this.at = new WeakReference<AudioTrack>(at);
        }
    };

    static List<AudioTrackInfo> mAudioTracks = new ArrayList<AudioTrackInfo>();

    static public void setVolume(MediaPlayer mp, float left, float right)
    {
        android_media_MediaPlayer_setVolume(mp, left, right);
    }

    static public int setVolume(AudioTrack at, float left, float right)
    {
        return android_media_AudioTrack_setStereoVolume(at, left, right);
    }

    /**
     * Scales by the current percentage, e.g. 0.8 at 50 percent gives 0.8 * 50 / 100 = 0.4.
     */
    static final float loudness(float value)
    {
        return (value * mCurrentVolume) / 100;
    }

    /**
     * Maps a 0..1 value onto the AudioTrack volume span, scales the span by the percentage, then
     * adds the minimum. With a span of 0..1 and 50 percent, 0.5 gives 0.25.
     */
    static final float loudness(AudioTrack at, float value)
    {
        return loudness(value * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume())) + AudioTrack.getMinVolume();
    }

    static final float clamp(float value)
    {
        return (value < 0) ? 0 : (value > 1) ? 1 : value;
    }

    /**
     * Stores the clamped volume on the first registry entry for this track, then applies the
     * scaled value. Unregistered tracks are still scaled but are skipped when setVolumes
     * re-applies. The platform call's result is returned.
     */
    static public int android_media_AudioTrack_setStereoVolume(AudioTrack at, float left, float right)
    {
        left = clamp(left);
        right = clamp(right);

        for (AudioTrackInfo ati: mAudioTracks) {
            AudioTrack o = ati.at.get();
            // Identity comparison. A cleared reference yields null and so matches no live track.
            if (o == at) {
                ati.leftVolume = left;
                ati.rightVolume = right;
                break;
            }
        }

        return at.setStereoVolume(loudness(at, left), loudness(at, right));
    }

    /**
     * Creates a player through the platform factory and registers it. When the factory returns
     * null, nothing is registered and null is returned.
     */
    static public MediaPlayer android_media_MediaPlayer_create(Context context, int resid)
    {
        MediaPlayer mp = MediaPlayer.create(context, resid);
        if (mp != null) register(mp);
        return mp;
    }

    static public MediaPlayer android_media_MediaPlayer_create(Context context, Uri uri)
    {
        MediaPlayer mp = MediaPlayer.create(context, uri);
        if (mp != null) register(mp);
        return mp;
    }

    static public MediaPlayer android_media_MediaPlayer_create(Context context, Uri uri, SurfaceHolder holder)
    {
        MediaPlayer mp = MediaPlayer.create(context, uri, holder);
        if (mp != null) register(mp);
        return mp;
    }

    /**
     * Adds an entry at full volume and immediately applies full volume at the current percentage,
     * so a player created while volumes are reduced starts reduced. Registering the same player
     * twice adds two entries.
     */
    static public void register(MediaPlayer mp)
    {
        mMediaPlayers.add(new MediaPlayerInfo(mp));
        mp.setVolume(loudness(1.0f), loudness(1.0f));
    }

    static public void android_media_MediaPlayer_setVolume(MediaPlayer mp, float left, float right)
    {
        left = clamp(left);
        right = clamp(right);

        for (MediaPlayerInfo mpi: mMediaPlayers) {
            MediaPlayer o = mpi.mp.get();
            if (o == mp)
            {
                mpi.leftVolume = left;
                mpi.rightVolume = right;
                break;
            }
        }
        // Applied even when the player is not registered.
        mp.setVolume(loudness(left), loudness(right));
    }

    /**
     * Plays at the scaled volume, then records the requested volume under the returned stream ID
     * if the pool is registered, so later percentage changes reach this stream.
     */
    static public int android_media_SoundPool_play(SoundPool sp, int soundID, float left, float right, int priority, int loop, float rate)
    {
        int streamID = sp.play(soundID, loudness(clamp(left)), loudness(clamp(right)), priority, loop, rate);

        for (SoundPoolInfo spi: mSoundPools) {
            SoundPool o = spi.sp.get();
            if (o == sp) {
                setStreamVolume(spi, streamID, left, right);
                break;
            }
        }
        return streamID;
    }

    static public void android_media_SoundPool_setVolume(SoundPool sp, int streamID, float left, float right)
    {
        // The live stream gets the scaled value, and a registered pool also stores the request.
        for (SoundPoolInfo spi: mSoundPools) {
            SoundPool o = spi.sp.get();
            if (o == sp) {
                setStreamVolume(spi, streamID, left, right);
                break;
            }
        }
        sp.setVolume(streamID, loudness(clamp(left)), loudness(clamp(right)));
    }

    /**
     * Only records the pool. Nothing is applied here because there are no streams yet.
     */
    static public void register(SoundPool sp)
    {
        mSoundPools.add(new SoundPoolInfo(sp));
    }

    /**
     * Same as android_media_SoundPool_play.
     */
    static public int SoundPoolPlay(SoundPool sp, int soundID, float left, float right, int priority, int loop, float rate)
    {
        return android_media_SoundPool_play(sp, soundID, left, right, priority, loop, rate);
    }

    /**
     * Adds an entry at full volume and applies loudness(1.0f) directly, without the AudioTrack
     * span mapping used elsewhere.
     */
    static public void register(AudioTrack at)
    {
        mAudioTracks.add(new AudioTrackInfo(at));
        at.setStereoVolume(loudness(1.0f), loudness(1.0f));
    }

    /**
     * For example, 30 makes every stored volume play at 30 percent of its requested level.
     */
    static void reduceVolumes(int newvol)
    {
        mCurrentVolume = newvol;
        setVolumes();
    }

    static void restoreVolumes()
    {
        mCurrentVolume = 100;
        setVolumes();
    }

    /**
     * Grows the table so that it holds the stream's pair, copying the old entries. New slots are
     * zero. For example, stream 3 on an empty table gives length 8, and the values go to indices 6
     * and 7.
     */
    static private synchronized void setStreamVolume(SoundPoolInfo spi, int stream, float left, float right)
    {
        if (stream * 2 + 2 > spi.volumes.length) {
            float[] floats = new float[stream * 2 + 2];
            System.arraycopy(spi.volumes, 0, floats, 0, spi.volumes.length);
            spi.volumes = floats;
        }
        spi.volumes[stream * 2] = clamp(left);
        spi.volumes[stream * 2 + 1] = clamp(right);
    }

    /**
     * Re-applies every stored volume at the current percentage. Entries whose weak references
     * were cleared are skipped, then removed.
     */
    static private synchronized void setVolumes()
    {
        // Set whenever a cleared reference is seen, so pruning runs only when needed.
        boolean docleanup = false;

        for (MediaPlayerInfo mpi: mMediaPlayers) {
            MediaPlayer mp = mpi.mp.get();
            if (mp == null) {
                docleanup = true;
                continue;
            }

            // IllegalStateException is ignored without logging, because players in an unsuitable
            // state reject setVolume. Other exceptions are logged, and the loop continues with the
            // next entry.
            try {
                mp.setVolume(loudness(mpi.leftVolume), loudness(mpi.rightVolume));
            } catch (IllegalStateException ise) {
            } catch (Exception ex) {
                Ads.LogDebug("MediaPlayer.setVolume", ex);
            }
        }

        for (SoundPoolInfo spi: mSoundPools) {
            SoundPool sp = spi.sp.get();
            if (sp == null) {
                docleanup = true;
                continue;
            }

            // Walks the table two slots at a time, so stream / 2 is the stream ID. Slots never
            // written hold zero and are applied as silence.
            for (int stream = 0; stream < spi.volumes.length; stream += 2) {
                try {
                    sp.setVolume(stream / 2, loudness(spi.volumes[stream]), loudness(spi.volumes[stream + 1]));
                 } catch (Exception ex) {
                    Ads.LogDebug("SoundPool.setVolume", ex);
                }
            }
        }

        for (AudioTrackInfo ati: mAudioTracks) {
            AudioTrack at = ati.at.get();
            if (at == null) {
                docleanup = true;
                continue;
            }

            try {
                at.setStereoVolume(loudness(at, ati.leftVolume), loudness(at, ati.rightVolume));
            } catch (Exception ex) {
                Ads.LogDebug("AudioTrack.setVolume", ex);
            }
        }

        // Removal waits until after the for-each loops, because removing while iterating them
        // would throw ConcurrentModificationException.
        if (docleanup) {
            for (Iterator<MediaPlayerInfo> i = mMediaPlayers.iterator(); i.hasNext();) if (i.next().mp.get() == null) i.remove();
            for (Iterator<SoundPoolInfo> i = mSoundPools.iterator(); i.hasNext();) if (i.next().sp.get() == null) i.remove();
            for (Iterator<AudioTrackInfo> i = mAudioTracks.iterator(); i.hasNext();) if (i.next().at.get() == null) i.remove();
        }
    }
}
