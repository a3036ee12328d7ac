package com.dradavex.hamsterfree;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.dradavex.hydra.sound.AudioClip;
import com.dradavex.hydra.sound.WaveDesc;
import com.dradavex.hydra.sound.WaveFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Thread that owns every clip. Each pass feeds all clips, then applies queued commands, then
 * sleeps SLEEP_TIME ms. Queued commands therefore run on this thread, while playSound(String),
 * loadSound and cacheSoundData act on the caller's thread.
 */
final class AudioPool extends Thread {
	
	/**
	 * Ids are the clip index plus one, so 0 never names a clip.
	 */
	public static final int INVALID_ID = 0; 
	
	private final Context mContext;
	private ArrayList<AudioClip> mSounds;
	private final String mAppTag;
	private final int mSampleRate;
	private final boolean mStereo;
	private final WaveFile[] mCache;
	private LinkedList<Command> mCommands;
	private volatile boolean mRunning = true;
	private static final int INVALID_INDEX = -1;	
	private static final int SLEEP_TIME = 5;
	
	public static enum CommandType {
		PLAY, STOP, PAUSE, UNLOAD, VOLUME, PITCH, LOOP, PAN, PAUSE_ALL
	};

	/**
	 * mfVal carries volume for PLAY and VOLUME, pitch for PITCH and pan for PAN. mbVal carries
	 * loop for PLAY and LOOP, stop-now for UNLOAD, and pause for PAUSE and PAUSE_ALL.
	 */
	public static final class Command {
		CommandType mCommand;
		int mID;
		float mfVal;
		boolean mbVal;
		Command(CommandType command, int id) { this.mCommand=command; this.mID=id; this.mfVal=0.0f; this.mbVal=false; }
		Command(CommandType command, int id, float value) { this.mCommand=command; this.mID=id; this.mfVal=value; this.mbVal=false; }
		Command(CommandType command, int id, boolean value) { this.mCommand=command; this.mID=id; this.mfVal=0.0f; this.mbVal=value; }
		Command(CommandType command, int id, float fVal, boolean bVal) { this.mCommand=command; this.mID=id; this.mfVal=fVal; this.mbVal=bVal; }
	};
	
	public void addCommand(Command t) {
		synchronized(mCommands) {
			try {
				mCommands.add(t);
			} catch(IllegalStateException ex) {
				// ignore this error
			}
		}
	}
	
	private void processCommand(Command t) {
		switch (t.mCommand) {
		case PLAY: 	playSound(t.mID, t.mfVal, t.mbVal); break;
		case STOP:  stopSound(t.mID); break;
		case PAUSE: pauseSound(t.mID, t.mbVal); break;
		case UNLOAD:unloadSound(t.mID,t.mbVal); break;
		case VOLUME:setSoundVolume(t.mID,t.mfVal); break;
		case PITCH: setSoundPitch(t.mID,t.mfVal); break;
		case LOOP:  setSoundLoop(t.mID,t.mbVal); break;
		case PAN:   setSoundPan(t.mID, t.mfVal); break;
		case PAUSE_ALL: pauseAllSounds(t.mbVal); break;
		default:
			break;
		}
	}
	
	
	public AudioPool(Context context, int maxSounds, int maxCached, int sampleRate, boolean stereo, String appTag) {
		super();
		mContext = context;
		mAppTag = appTag;
		mSampleRate = sampleRate;
		mStereo = stereo;
		// The cache is never smaller than the pool, so each clip's file can be cached at the same
		// time.
		maxCached = (maxCached > maxSounds)?maxCached:maxSounds;
		// create arrays			
		Log.d(mAppTag, "Creating audio cache of " + maxCached + " files");
		mCache = new WaveFile[maxCached];
		Log.d(mAppTag, "Creating audio pool capable of " + maxSounds + " simultaneous sounds");
		// Runs before mCommands exists. The pool may end up with fewer clips than asked, even
		// none.
		createAudioClips(maxSounds); // populates sounds while checking for valid sampleRate,channelConfig,encoding combo
		mCommands = new LinkedList<Command>();
	}
	
    public void run() {    	
        Log.d(mAppTag, "Starting sound thread (" + this + ") ...");
        
        while (mRunning) {
            // Clips are updated before commands are applied, so a command takes effect on the next
            // pass, at most one sleep later.
            for (int i = 0; i < mSounds.size(); i++) {
            	mSounds.get(i).update();
            }
            
            synchronized(mCommands) {
	            while (!mCommands.isEmpty()) {
	            	processCommand(mCommands.remove());
	            }
            }
            
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // ignore this error
            }
        }
        
        // Clips are released only here, on this thread, after quit() has ended the loop.
        for (int i = 0; i < mSounds.size(); i++) { 
        	mSounds.get(i).release();
        } 
               
        Log.d(mAppTag, "Stopping sound thread (" + this + ") ...");
    }
    
    public void quit() {
    	// The loop sees this at its next check, after the current pass and sleep.
    	mRunning = false;
    }
    
    public void playSound(String path, float volume) {
        int index = getFreeSoundIndex();
        if (index == INVALID_INDEX) {
            Log.e(mAppTag, "ERROR: Unable to load sound '" + path + "', too many sounds loaded");
        } else {
            try {
                // Attempt to get wav file from cache anyway
                WaveFile wave = getCachedWaveData(path);
                if (wave == null) {
                	wave = getWaveFileData(path);
                	addCachedWaveData(wave);
                } else {
                	// A fresh id marks the cached entry as most recently used, since eviction
                	// picks the lowest id.
                	wave.mID = WaveFile.mNextID++;
                }
                AudioClip sound = mSounds.get(index);
                sound.setDataSrc(wave);  
                // No id is returned; autokill frees the clip when the sound ends. available is
                // cleared last, and update() plays nothing until it is cleared.
                sound.mAutokill = true;
                sound.play(volume, false);
                sound.available = false;
            } catch(IOException ex) {
                Log.e(mAppTag, "ERROR: Unable to load sound file: '" + path + "'", ex);
            }
        }
    }

	
	public int loadSound(String path, boolean autokill) {
        Log.d(mAppTag, "Attempting to load sound file: '" + path + "'");
    	int id = INVALID_ID;
        int index = getFreeSoundIndex();
        if (index == INVALID_INDEX) {
            Log.e(mAppTag, "ERROR: Unable to load sound '" + path + "', too many sounds loaded");
        } else {
            try {
                // Attempt to get wav file from cache anyway
                WaveFile wave = getCachedWaveData(path);
                if (wave == null) {
                	wave = getWaveFileData(path);
                	addCachedWaveData(wave);
                } else {
                	wave.mID = WaveFile.mNextID++;
                }
                AudioClip sound = mSounds.get(index);
                sound.setDataSrc(wave);  
                // Returns index+1, or INVALID_ID when no clip is free or the file fails to load.
                // The clip is reserved but silent until a PLAY command arrives.
                id = getSoundID(index);
                sound.mAutokill = autokill;
                sound.available = false;
            } catch(IOException ex) {
                Log.e(mAppTag, "ERROR: Unable to load sound file: '" + path + "'", ex);
            }
        }
        return id;
    }

	private void unloadSound(int id, boolean stop) {
        Log.d(mAppTag, "Attempting to unload sound with  id '" + id + "'");
        if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: unloadSound: Invalid id '" + id + "'");
        } else {
			AudioClip sound = mSounds.get(getSoundIndex(id));
			// Clearing loop lets a playing clip reach its end, where autokill frees it.
			sound.mLoop = false;
			sound.mAutokill = true;
			if (stop || sound.getState() != AudioTrack.PLAYSTATE_PLAYING) {
				// Stop now if asked to or if not playing; otherwise the clip
				// is released when it finishes playing
				sound.stop();
			}
        }
	}

	private int playSound(int id, float volume, boolean loop) {
		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: playSound: Invalid id '" + id + "'");
			id = INVALID_ID;
		} else {
			AudioClip sound = mSounds.get(getSoundIndex(id));
			sound.play(volume, loop);
		}
		return id;
	}

	private void stopSound(int id) {
		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: stopSound: Invalid id '" + id + "'");
		} else {
			AudioClip sound = mSounds.get(getSoundIndex(id));
			sound.stop();
		}
	}

	private void pauseSound(int id, boolean pause) {
		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: pauseSound: Invalid id '" + id + "'");
		} else {
			AudioClip sound = mSounds.get(getSoundIndex(id));
			sound.pause(pause);
		}
	}
	
	private void pauseAllSounds(boolean pause) {
		Log.d(mAppTag, ((pause)?"Pausing":"Unpausing") + " all sounds");
		// Free clips are skipped, so only loaded sounds change pause state.
		for (int index = 0; index < mSounds.size(); ++index) {
			int id = getSoundID(index);
			if (validSoundID(id)) {
				pauseSound(id, pause);
			}
		}

	}

	private void setSoundPitch(int id, float pitch) {
		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: setSoundPitch: Invalid id '" + id + "'");
		} else {
			Log.d(mAppTag, "WARNING: setSoundPitch() not implemented");
		}
	}

	private void setSoundVolume(int id, float volume) {
		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: setSoundVolume: Invalid id '" + id + "'");
		} else {
			AudioClip sound = mSounds.get(getSoundIndex(id));
			sound.setVolume(volume);
		}
	}

	private void setSoundLoop(int id, boolean loop) {
		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: setSoundLoop: Invalid id '" + id + "'");
		} else {
			Log.d(mAppTag, "WARNING: setSoundLoop() not implemented");
		}
	}

	private void setSoundPan(int id, float pan) {
		// Example: pan 0.2 gives a left gain of 1 - 0.6 = 0.4; at pan 1/3 the left side reaches 0.
		// Negative pan fades the right side the same way.
		float lvol = 1.0f;
		float rvol = 1.0f;
		if (pan == 0.0f) {	
			// leave them alone
		} else if (pan > 0.0f) {
			// fade left vol
			lvol = 1.0f - pan*3.0f;
		} else { 
			// fade right vol
			rvol = 1.0f + pan*3.0f;
		}

		if (!validSoundID(id)) {
			Log.e(mAppTag, "ERROR: setSoundPan: Invalid id '" + id + "'");
		} else {
			AudioClip sound = mSounds.get(getSoundIndex(id));
			sound.setPan(lvol, rvol);
		}
	}
	
	public void cacheSoundData(String path) {
		WaveFile waveFile = getCachedWaveData(path);
		if (waveFile == null) {
			try {
				waveFile = getWaveFileData(path);
				addCachedWaveData(waveFile);
			} catch(IOException ex) {
				Log.e(mAppTag, "ERROR: Unable to cache sound file '" + path + "'", ex);
			}
		} // else nothing to do
	}


	////////////////// Private Methods //////////////////
	
	private WaveFile getCachedWaveData(String path) {
		// Matches on the asset path; returns null when the file is not cached.
		WaveFile waveFile = null;
		for (int index = 0; index < mCache.length; ++index) {
			if (mCache[index] != null &&
				mCache[index].mDesc.name.equals(path)) {
				waveFile = mCache[index];
				break;
			}
		}
		return waveFile; 
	}
	
	private void addCachedWaveData(WaveFile waveFile) {
		// The first empty slot wins. Otherwise the unreferenced entry with the lowest id is
		// replaced. If every entry is referenced, the file is not cached, but the caller still
		// uses it.
		int smallestID = Integer.MAX_VALUE;
		int smallestIndex = INVALID_INDEX;
		for (int index = 0; index < mCache.length; ++index) {
			if (mCache[index] == null) {
				// we'll just use this space
				mCache[index] = waveFile;
				return;
			}
			else if (mCache[index].mID < smallestID &&
					 mCache[index].getRef() <= 0) {
				smallestID = mCache[index].mID;
				smallestIndex = index;
			}
		}
				
		if (smallestIndex != INVALID_INDEX) {
			// Eject the oldest unreferenced entry (lowest id)
			Log.d(mAppTag, "Ejecting audio file '" + mCache[smallestIndex].mDesc.name + "' from cache");
			mCache[smallestIndex] = waveFile;
		} else {
			Log.e(mAppTag, "ERROR: Couldn't find free cache space that was unreferenced");
			printCacheContents();
		}
	}
	
	@SuppressWarnings("unused")
	private void printLoadedSounds() {
		String out = "";
		for (int i = 0; i < mSounds.size(); ++i) {
			out += (i+1) + ": " + mSounds.get(i).toString() + "\n";
		}
		Log.d(mAppTag, "Loaded Sounds:\n" + out);
	}

	private void printCacheContents() {
		String out = "";
		for (int i = 0; i < mCache.length; ++i) {
			if (mCache[i] != null) {
				out += "\tName: " + mCache[i].mDesc.name + " ID: " + mCache[i].mID + " Ref: " + mCache[i].getRef() + "\n";
			}
		}
		
		Log.d(mAppTag, "Cache Contents:\n" + out);
	}
	
	private WaveFile getWaveFileData(String path) throws IOException {
		AssetFileDescriptor assetFd = null;
		FileInputStream inStream = null;
		// Both handles are closed on success, and before any IOException from reading or parsing
		// is rethrown.
		try {
			assetFd = mContext.getAssets().openFd(path);
			inStream = assetFd.createInputStream();			
			// open up the file, read it, close it, and return it
			int toRead = (int)assetFd.getLength();
			// The length is checked after the int cast; the unknown-length marker is -1 and
			// survives the cast.
			if (toRead == AssetFileDescriptor.UNKNOWN_LENGTH) {
				throw new IOException("ERROR: Unable to determine length of file '" + path + "'");
			}
			byte[] data = new byte[toRead];
			int off = 0;
			// read may return fewer bytes than asked, so this loops until the whole asset is in
			// memory.
			while (toRead > 0) {
				int didRead = inStream.read(data, off, toRead);
				if (didRead == -1) {
					throw new IOException("ERROR: Unexpected eof while reading file '" + path + "'");					
				}
				off += didRead;
				toRead -= didRead;
			}
			
			WaveDesc desc = new WaveDesc(path);
			desc.parse(data);
			inStream.close();
			assetFd.close();
			return new WaveFile(desc, data);
		} catch(IOException ex) {
			// clean up and rethrow
			if (inStream != null) inStream.close();
			if (assetFd != null) assetFd.close();
			throw ex;
		}
	}
	
	private void createAudioClips(int numClips)
	{
		mSounds = new ArrayList<AudioClip> (numClips);
		for (int i = 0; i < numClips; ++i) {
			try {
				AudioClip clip = new AudioClip(mSampleRate, (mStereo)?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mAppTag);
				mSounds.add(clip);
			} catch (IllegalStateException ex)
			{
				Log.e(mAppTag,"ERROR: Unable to create audio clip " + (i+1),ex);
				// Stops at the first failure and keeps the clips already built.
				break;
			}
		} 
		Log.d(mAppTag, "Created audio pool capable of " + mSounds.size() + " concurrent sounds");
	}

	private int getFreeSoundIndex() {
		for (int i = 0; i < mSounds.size(); ++i) {
			if (mSounds.get(i).available) { 
				return i;
			}
		}
		return INVALID_INDEX;
	}

	private boolean validSoundID(int id) {
		int index = getSoundIndex(id);
		// An id is valid only while its clip is in use; the id of a freed clip is rejected.
		return (index >= 0 && index < mSounds.size() && !mSounds.get(index).available); 
	}
	
	private int getSoundIndex(int id) {
		return id-1;
	}

	private int getSoundID(int index) {
		return index+1;
	}
}
