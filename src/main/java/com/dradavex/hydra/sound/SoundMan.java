package com.dradavex.hydra.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brirevex.ads.HostAudioTracker;
import com.dradavex.hydra.sound.AudioClip.Command;
import com.dradavex.hydra.sound.AudioClip.CommandType;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements programmatic sound playback for the android platform.
 * 
 * Plays wav files through a pool of audio clips.
 * Can play music files via android media player and can play a single music track in the background.
 * Assets can be read from the normal assets folder, or from an external zip resource file.
 */
public final class SoundMan implements MediaPlayer.OnCompletionListener {

	private static final int STREAM_ID_START = 100;
	private static final int INVALID_INDEX = -1;
	
	public static final int	INVALID_ID = 0;
	
	/** audio interface */
	public interface EventListener {
		/** called when the currently playing music finishes */
		public void musicFinished();
		/** called when the specified sound finishes */
		public void soundFinished(int streamID);
	};

	private final Context		mContext;					/** sound init context */

	private final WaveFile[]	mCache;						/** sound cache */
	private ArrayList<AudioClip>	mSounds;						/** loaded sounds */

	private int					mStreamIDGenerator = STREAM_ID_START;		/** stream handle id generator */
	private MediaPlayer			mMusicPlayer;				/** music player */
	private int					mMusicLoopCount;
	private float				mMusicVolume;				/** playback volume for music */
	private ZipResourceFile		mResourceFile;				/** external apk file as a zip resource */
	private EventListener		mListener;					/** event listener */

	private final String mAppTag;

	/**
	 * For example, pan 0.2 gives a left level of 1 - 0.6 = 0.4 while the right stays at 1.
	 */
	private static float calcSoundPanLeft(final float pan) {
		// Take the overall pan value (-1 == left full, 0 == center, 1 == right full) and convert it to
		// a level used for the left channel: full at or left of center, reduced as pan moves right
		return (pan <= 0) ? 1 : (1 - 3 * pan);
	}

	/**
	 * Mirror of the left channel: pan -0.2 gives a right level of 0.4 while the left stays at 1.
	 */
	private static float calcSoundPanRight(final float pan) {
		// Take the overall pan value (-1 == left full, 0 == center, 1 == right full) and convert it to
		// a level used for the right channel: full at or right of center, reduced as pan moves left
		return (pan >= 0) ? 1 : (1 + 3 * pan);
	}

	/**
	 * Create audio clip interfaces.
	 * @param maxSounds    maximum number of simultaneous sounds to support.
	 * @param sampleRate   sample rate of each sound, in hertz
	 * @param leftRight  false for mono, true for stereo
	 */
	private void createAudioClips(int maxSounds, int sampleRate, boolean leftRight) {
		// create audio objects
		mSounds = new ArrayList<AudioClip>(maxSounds);
		for (int i = 0; i < maxSounds; i++) {
			try {
				AudioClip audio = new AudioClip(this, sampleRate, leftRight ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mAppTag);
				mSounds.add(audio);
				// Each clip runs on its own thread and receives work through addCommand; release()
				// calls quit() on every clip.
				new Thread(audio).start();
			} catch (IllegalStateException e) {
				Log.e(mAppTag, "ERROR: Unable to create audio clip " + (i + 1), e);
				break;
			}
		}
		Log.d(mAppTag, "Created audio pool capable of " + mSounds.size() + " concurrent sounds");
	}

	/** @return    returns an audio handle id */
	private int generateStreamID() {
		// The wrap check runs before the pre-increment, so the largest id handed out is
		// Integer.MAX_VALUE and the next call returns 101 without overflowing. Stream ids
		// therefore always stay above 100. They never equal INVALID_ID and never fall among the
		// small sound ids (index + 1).
		if (mStreamIDGenerator == Integer.MAX_VALUE) mStreamIDGenerator = STREAM_ID_START;
		return ++mStreamIDGenerator;
	}

	/** @return returns the audio clip that is playing a given sound by id */
	private AudioClip getAudioClipBySoundID(final int id) {
		AudioClip clip = null;
		if (validSoundID(id)) {
			clip = mSounds.get(getSoundIndex(id));
		}
		return clip;
	}

	/** @return returns the audio clip that is playing a given stream id */
	private AudioClip getAudioClipByStreamID(final int streamID) {
		AudioClip clip = null;
		for (int i = 0; i < mSounds.size(); i++) {
			// Linear search over the pool; the first clip whose streamID() accepts the id wins.
			if (mSounds.get(i).streamID(streamID)) {
				clip = mSounds.get(i);
				break;
			}
		}
		return clip;
	}

	/**
	 * Returns WaveFile data from cache given the name of the file.
	 * 
	 * @param name    name of sound file.
	 * @return returns a WaveFile object on success, returns null on failure to find name.
	 */
	private WaveFile getCachedWaveData(final String name) {
		WaveFile data = null;
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null && mCache[i].mDesc.name.equals(name)) {
				data = mCache[i];
				break;
			}
		}
		return data;
	}

	/** @return  returns the index of the first free audio clip, -1 if none found */
	private int getFreeSoundIndex() {
		int freeIndex = INVALID_INDEX;
		for (int i = 0; i < mSounds.size(); i++) {
			// Always returns the lowest free index, so slots are reused from the front.
			if (mSounds.get(i).available) {
				freeIndex = i;
				break;
			}
		}
		return freeIndex;
	}

	/** 
	 * Returns the sound id that represents a given sound index.
	 * 
	 * Sound ids are the index + 1
	 */
	private int getSoundID(final int index) {
		// Adding 1 keeps index 0 from producing INVALID_ID (0).
		return index + 1;
	}

	/** 
	 * Returns the sound index given a sound id.
	 *  
	 * Reverse process of getSoundID()
	 */
	private int getSoundIndex(final int id) {
		return id - 1;
	}

	/** @return returns a wav file given a filename */
	private WaveFile getWaveFileData(final String name) throws IOException {
		FileInputStream	file = null;
		AssetFileDescriptor afd = null;

		try {
			afd = getAssetFileDescriptor(name);
			if (afd != null) {
				file = afd.createInputStream();
				// temporary file storage
				int soundLen = (int)afd.getLength();
				// getLength() returns a long and UNKNOWN_LENGTH is -1, so the check still holds
				// after the cast to int.
				if (soundLen == AssetFileDescriptor.UNKNOWN_LENGTH) {
					throw new IOException("ERROR: Unable to determine length of file '" + name + "'");
				}
				byte[] soundFile = new byte[soundLen];
				int nread = 0, len = 0;
				// Each read fills from offset len for at most the bytes still missing. The loop
				// stops when nothing is missing or at end of file.
				while (soundLen > 0 && (nread = file.read(soundFile, len, soundLen)) != -1) {
					soundLen -= nread;
					len += nread;
				}
				// nread is -1 only if end of file came before soundLen reached 0, meaning the file
				// was shorter than its reported length.
				if (nread == -1) {
					throw new IOException("ERROR: Unexpected eof while reading file '" + name + "'");
				}

				// create a wave file object and parse it
				WaveDesc wave = new WaveDesc(name);
				wave.parse(soundFile);

				file.close();
				afd.close();

				return new WaveFile(wave, soundFile);
			}
			throw new IOException("ERROR: Unable to get asset file descriptor");
		} catch (IOException e) {
			if (file != null) file.close();
			if (afd != null) afd.close();
			throw e;
		}
	}

	/**
	 * Add a certain amount of wave sound data to the cache.
	 * 
	 * Checks for free space in cache or removes the oldest unreferenced sound.
	 * 
	 * @param data	wave file to add.
	 */
	private void addCachedWaveData(final WaveFile data) {
		// look for free entries or find the oldest entry based on id
		int oldest = Integer.MAX_VALUE, oldestIndex = INVALID_INDEX;
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] == null) {
				mCache[i] = data;
				return;
			}
			// Entries whose getRef() is above zero are never evicted. Among the rest, the lowest
			// mID goes first, and reusing cached data bumps its mID to the newest.
			if (mCache[i].mID < oldest && mCache[i].getRef() <= 0) {
				oldest = mCache[i].mID;
				oldestIndex = i;
			}
		}
		// remove the oldest entry if possible otherwise error out
		if (oldestIndex != INVALID_INDEX) {
			Log.d(mAppTag, "Ejecting audio file '" + mCache[oldestIndex].mDesc.name + "' from cache");
			mCache[oldestIndex] = data;
		} else {
			// When nothing is free or evictable, the new data is simply not cached. The caller
			// still gets it and plays it, but the next request for the same path reads the file
			// again.
			Log.e(mAppTag, "ERROR: Couldn't find free cache space that was unreferenced");
			printCacheContents();
		}
	}

	/** writes the contents of the cache name and id to the console */
	private void printCacheContents() {
		String message = "";
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null) {
				message += ("\tName: " + mCache[i].mDesc.name + " ID: " + mCache[i].mID + " Ref: " + mCache[i].getRef() + "\n");
			}
		}
		Log.d(mAppTag, "Cache Contents:\n" + message);
	}

	/** writes the contents of loaded sounds to the console */
	private void printLoadedSounds() {
		String message = "";
		for (int i = 0; i < mSounds.size(); i++) {
			message += ((i + 1) + ": " + mSounds.get(i).toString() + "\n");
		}
		Log.d(mAppTag, "Loaded Sounds:\n" + message);
	}

	/** @return  return true if a given sound id is valid and is in use */
	private boolean validSoundID(final int id) {
		int index = getSoundIndex(id);
		// A sound id is valid only while its pool slot is taken; a free slot makes the id invalid
		// even if it was once returned.
		return (index >= 0 && index < mSounds.size() && !mSounds.get(index).available);
	}

	public void onCompletion(MediaPlayer mp) {
		// check if music has finished
		if (mMusicPlayer == mp) {
			if (mMusicLoopCount > 0) {
				mMusicLoopCount--;
				mMusicPlayer.start();
			} else if (mMusicLoopCount == 0 && mListener != null) {
				mListener.musicFinished();
			}
		}
	}

	/** called by audio clips when a sound finishes */
	public void onSoundCompletion(int streamID) {
		if (mListener != null) mListener.soundFinished(streamID);
	}

	/**
	 * Construct a sound manager interface.
	 *  
	 * @param context	Context object from sub-class.
	 * @param maxSounds	maximum number of simultaneous sounds [0..].
	 * @param maxCached	maximum number of entries within the sound cache, raised to maxSounds if lower.
	 * @param sampleRate	sample rate of each sound clip, in hertz.
	 * @param leftRight	false for mono, true for stereo.
	 */
	public SoundMan(final Context context, final int maxSounds, final int maxCached, final int sampleRate, final boolean leftRight) {
		mContext = context;
		final Resources res = mContext.getResources();
		// The "logtag" string resource must exist. getIdentifier returns 0 when it doesn't, and
		// getString then throws.
		mAppTag = res.getString(res.getIdentifier("logtag", "string", mContext.getPackageName()));
		Log.d(mAppTag, "Your logtag is '" + mAppTag + "'");
		mMusicVolume = 1;

		// create cache of sound data files of at least the number of simultaneous sounds as per maxSounds
		final int cacheSize = (maxCached > maxSounds) ? maxCached : maxSounds;
		Log.d(mAppTag, "Creating audio cache of " + cacheSize + " files");
		mCache = new WaveFile[cacheSize];

		// allocate all audioclip wrappers
		Log.d(mAppTag, "Creating audio pool capable of " + maxSounds + " simultaneous sounds");
		createAudioClips(maxSounds, sampleRate, leftRight);
	}

	/**
	 * Loads a specific sound into the sound cache for later use.
	 * 
	 * @param path	file path to sound.
	 */
	public void cacheSoundData(final String path) {
		// dont add dupes
		if (getCachedWaveData(path) == null) {
			try {
				WaveFile data = getWaveFileData(path);
				addCachedWaveData(data);
			} catch (IOException e) {
				Log.e(mAppTag, "ERROR: Unable to cache sound file '" + path + "'", e);
			}
		}
	}

	/**
	 * @return Returns a AssetFileDescriptor for the path given.
	 * Either as a local asset or through the external file when one was enabled.
	 * 
	 * @param path	path to file.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(final String path) throws IOException {
		// Entries in the external file are looked up under an "assets/" prefix; the local asset
		// manager takes the bare path.
		return (mResourceFile == null) ? mContext.getAssets().openFd(path) : mResourceFile.getAssetFileDescriptor("assets/" + path);
	}

	/** @return  returns the currently set music volume */
	public float getMusicVolume() {
		return mMusicVolume;
	}

	/** @return  returns true if music is currently playing */
	public boolean isMusicPlaying() {
		return (mMusicPlayer != null) ? mMusicPlayer.isPlaying() : false;
	}


	/**
	 * Attempts to load sound data for later use with this manager.
	 * 
	 * @param path	file path to sound.
	 * @return sound id on success or 0 on failure.
	 */
	public int loadSound(final String path) {
		Log.d(mAppTag, "Attempting to load sound file: '" + path + "'");

		// find a free sound object
		int id = INVALID_ID, freeIndex = getFreeSoundIndex();
		if (freeIndex == INVALID_INDEX) {
			Log.e(mAppTag, "ERROR: Unable to load sound '" + path + "', too many sounds loaded");
			printLoadedSounds();
		} else {
			try {
				WaveFile data = getCachedWaveData(path);
				if (data == null) {
					// load sound data and add to the cache
					data = getWaveFileData(path);
					addCachedWaveData(data);
				} else {
					// update the ID of this item so that is doesnt get ejected from the cache
					data.mID = WaveFile.mNextID++;
				}
				
				// set the sound object with a data source
				AudioClip sound = mSounds.get(freeIndex);
				sound.setDataSrc(data);

				// Loaded sounds set mAutokill false, while one-shot plays by path set it true.
				sound.mAutokill = false;
				// The slot stays taken after this, so loaded sounds hold a pool entry until
				// unloaded. It must be marked before the next getFreeSoundIndex call, or the same
				// slot is handed out twice.
				sound.available = false;

				// success
				id = getSoundID(freeIndex);

			} catch (IOException e) {
				Log.e(mAppTag, "ERROR: Unable to load sound file: '" + path + "'", e);
			}
		}

		return id;
	}

	/** pauses or unpauses all the currently playing sounds */
	public void pauseAllSounds(final boolean pause) {
		Log.d(mAppTag, ((pause) ? "Pausing" : "Unpausing") + " all sounds");
		for (int i = 0; i < mSounds.size(); i++) {
			mSounds.get(i).addCommand(new Command(CommandType.PAUSE, 0, pause));
		}
	}

	/** pause all music that is playing in the background */
	public void pauseMusic() {
		if (mMusicPlayer != null) mMusicPlayer.pause();
	}

	/** @param pause	true pauses the sound, false unpauses */
	public void pauseSound(final int streamID, final boolean pause) {
		AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: pauseSound: Can't find stream id '" + streamID + "'");
		} else {
			clip.addCommand(new Command(CommandType.PAUSE, streamID, pause));
		}
	}

	/**
	 * Attempts to play a file as music in the background.
	 * 
	 * @param path	file path to sound.
	 * @param loop	if negative music will loop till stopped, otherwise the data is played loop times.
	 */
	public void playMusic(final String path, final int loop) {
		AssetFileDescriptor afd = null;
		try {			
			// Any previous player is released first, so at most one music track exists.
			stopMusic();

			// create file descriptor
			afd = getAssetFileDescriptor(path);
			if (afd != null) {

				// The count holds the number of restarts left after the first play. For example,
				// loop 3 gives a count of 2, so onCompletion restarts twice for three plays in
				// total. A loop of 0 or less leaves the count negative, so musicFinished is not
				// sent.
				mMusicLoopCount = loop - 1;

				// create media player
				mMusicPlayer = new MediaPlayer();
				HostAudioTracker.register(mMusicPlayer);
				mMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// With looping on, MediaPlayer does not report completion, so onCompletion and the
				// loop count are not used for negative loop values.
				mMusicPlayer.setLooping((loop < 0));
				mMusicPlayer.setOnCompletionListener(this);
				HostAudioTracker.android_media_MediaPlayer_setVolume(mMusicPlayer, mMusicVolume, mMusicVolume);
				mMusicPlayer.prepare();
				mMusicPlayer.start();
				// MediaPlayer keeps its own copy of the descriptor after setDataSource, so closing
				// it here does not stop playback.
				afd.close();

			} else {
				throw new IOException("ERROR: Unable to get asset file descriptor");
			}
		} catch (IOException e) {
			Log.e(mAppTag, "ERROR: Unable to play music file: '" + path + "'", e);
			// A player that could not take its data or prepare is released, and its descriptor closed.
			if (mMusicPlayer != null) { mMusicPlayer.release(); mMusicPlayer = null; }
			if (afd != null) try { afd.close(); } catch (IOException ce) { }
		}
	}

	/** 
	 * Performs low level sound playback.
	 * @param id	sound id.
	 * @param volume	playback level [0..1].
	 * @param loop	true to loop the sound.
	 * @return	returns an audio handle id on success or 0 on failure.
	 */
	public int playSound(final int id, final float volume, final boolean loop) {
		AudioClip sound = getAudioClipBySoundID(id);
		if (sound == null) {
			Log.e(mAppTag, "ERROR: playSound: Invalid id '" + id + "'");
			// No generated stream id can equal INVALID_ID.
			return INVALID_ID;
		}
		// add sound to queue
		int streamID = generateStreamID();
		Command	cmd = new Command(CommandType.PLAY, streamID, volume, loop);
		sound.addCommand(cmd);
	
		// return a sound handle id
		return streamID;
	}

	/** 
	 * Attempts to play a sound file using the first free audio clip device.
	 * 
	 * @param path	file path to sound.
	 * @param volume	playback level to use [0..1].
	 */
	public void playSound(final String path, final float volume) {
		// play sound at d=1 with no panning
		playSound(path, volume, 1.0f, 0);
	}

	/** 
	 * Attempts to play a sound file using the first free audio clip device.
	 * 
	 * @param path	file path to sound.
	 * @param volume	playback level to use [0..1].
	 * @param d	directional distance for volume, currently unused.
	 * @param pan	pan value [-1..1] -1 == full left, 0 == center, 1 = full right.
	 */
	public void playSound(final String path, final float volume, final float d, final float pan) {
		// find a free sound object
		int freeIndex = getFreeSoundIndex();
		if (freeIndex == INVALID_INDEX) {
			Log.e(mAppTag, "ERROR: Unable to load sound '" + path + "', too many sounds loaded");
			printLoadedSounds();
		} else {
			try {
				WaveFile data = getCachedWaveData(path);
				if (data == null) {
					// load sound data and add to the cache
					data = getWaveFileData(path);
					addCachedWaveData(data);
				} else {
					// update the ID of this item so that is doesnt get ejected from the cache
					data.mID = WaveFile.mNextID++;
				}
				
				// One id is shared by the PLAY and PAN commands below, so both target the same
				// playback.
				int streamID = generateStreamID();	// generate a single stream id for this one

				// set the sound object with a data source
				AudioClip sound = mSounds.get(freeIndex);
				sound.setDataSrc(data);

				sound.mAutokill = true;

				// add a command to get the audio clip going
				sound.addCommand(new Command(CommandType.PLAY, streamID, volume, false));
				
				// add a command to pan the audio clip
				sound.addCommand(new Command(CommandType.PAN, streamID, calcSoundPanLeft(pan), calcSoundPanRight(pan)));				

				// The slot is marked taken only after its commands are queued. On an IOException
				// it stays free.
				sound.available = false;
			} catch (IOException e) {
				Log.e(mAppTag, "ERROR: Unable to load sound file: '" + path + "'", e);
			}
		}
	}

	/** 
	 * Stops sound and music playback.
	 */
	public void release() {
		stopMusic();
		for (int i = 0; i < mSounds.size(); i++) {
			mSounds.get(i).quit();
		}
	}

	/** resume music */
	public void resumeMusic() {
		if (mMusicPlayer != null)
			mMusicPlayer.start();
	}
	
	/**
	 * Sets the event listener.
	 * 
	 * @return	returns the old listener or null if there wasn't one.
	 */
	public EventListener setEventListener(final EventListener listener) {
		EventListener old = mListener;
		mListener = listener;
		return old;
	}

	/**
	 * Indicates that a given apk file should be used for external asset access.
	 * 
	 * This method can be used to access the external file instead of using the normal assets folder.
	 * 
	 * @param path	the path to the external apk, set to "" or null to disable.
	 */
	public void setExternalAssetFile(final String path) {
		// Clearing first means a failed open, an empty path or a null path all fall back to the
		// normal assets folder.
		mResourceFile = null;
		if (path != null && path.length() > 0) {
			try {
				mResourceFile = new ZipResourceFile(path);
				Log.d(mAppTag, "Using '" + path + "' as external asset file");
			} catch (IOException e) {
				Log.e(mAppTag, "ERROR: Unable to open external asset file '" + path + "' as a ZipResourceFile");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the background music volume.
	 * 
	 * @param level	music volume [0..1].
	 */
	public void setMusicVolume(final float level) {
		mMusicVolume = level;
		if (mMusicPlayer != null) HostAudioTracker.android_media_MediaPlayer_setVolume(mMusicPlayer, mMusicVolume, mMusicVolume);
	}

	/** 
	 * Sets looping for a specific sound.
	 *  
	 * @param loop	true makes sound loop.
	 */
	public void setSoundLoop(final int streamID, final boolean loop) {
		AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundLoop: Can't find stream id '" + streamID + "'");
		} else {
			clip.addCommand(new Command(CommandType.LOOP, streamID, loop));
		}
	}

	/** 
	 * Sets the pan value for a given sound.
	 * 
	 * @param pan	the pan value new from -1 (full left) to 1 (full right), 0 is center.
	 */
	public void setSoundPan(final int streamID, final float pan) {
		float pan_left = calcSoundPanLeft(pan);
		float pan_right = calcSoundPanRight(pan);
		AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundPan: Can't find stream id '" + streamID + "'");
		} else {
			clip.addCommand(new Command(CommandType.PAN, streamID, pan_left, pan_right));
		}
	}

	/** sets the pitch value for a given stream id */
	public void setSoundPitch(final int streamID, final float pitch) {
		AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundPitch: Can't find stream id '" + streamID + "'");
		} else {
			clip.addCommand(new Command(CommandType.PITCH, streamID, pitch));
		}
	}

	/**
	 * Sets the volume for a given sound.
	 * 
	 * @param level	volume level [0..1].
	 */
	public void setSoundVolume(final int streamID, final float level) {
		AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundVolume: Can't find stream id '" + streamID + "'");
		} else {
			clip.addCommand(new Command(CommandType.VOLUME, streamID, level));
		}
	}

	/** stops music playback */
	public void stopMusic() {
		if (mMusicPlayer != null) {
			mMusicPlayer.stop();
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}

	/**
	 * Stop a currently playing sound.
	 * Logs an error if the stream id can't be found.
	 */
	public void stopSound(final int streamID) {
		AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: stopSound: Can't find stream id '" + streamID + "'");
		} else {
			clip.addCommand(new Command(CommandType.STOP, streamID));
		}
	}

	/**
	 * Indicates that a given sound should be unloaded.
	 * 
	 * @param id	sound id.
	 * @param wait	wait flag passed along with the unload command.
	 */
	public void unloadSound(final int id, final boolean wait) {
		Log.d(mAppTag, "Attempting to unload sound with id '" + id + "'");
		AudioClip sound = getAudioClipBySoundID(id);
		if (sound == null) {
			Log.e(mAppTag, "ERROR: unloadSound: Invalid id '" + id + "'");
		} else {
			// UNLOAD carries the sound id, not a stream id.
			sound.addCommand(new Command(CommandType.UNLOAD, id, wait));
		}
	}
}
