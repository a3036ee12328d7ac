package com.dradavex.hydra.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Wraps one streaming AudioTrack that is created, started and kept running for the clip's whole
 * life; update() feeds it either wave data or silence. The pool reuses a clip while available is
 * true.
 *
 * The engine's SoundMan runs each clip on a thread of its own (run() until quit()), feeding it
 * commands; each play gets a stream id, and the end of a sound is reported to the SoundMan.
 */
public final class AudioClip implements Runnable {

	private WaveFile mFile;
	private final String mAppTag;
	private int mState;
	public boolean mLoop;
	public boolean mAutokill;
	private int mDataOffset; // where in wav to start next write
	private int mBufferSize;
	private AudioTrack mTrack;
	private float mLVolume;
	private float mRVolume;
	private float mVolume;
	private byte[] mZeros;
	/**
	 * Volatile so a change made on one thread is seen by the pool thread when it scans for a free
	 * clip.
	 */
	public volatile boolean available;

	public static enum CommandType {
		PLAY, STOP, PAUSE, UNLOAD, VOLUME, PITCH, LOOP, PAN
	};

	/**
	 * mID is the stream id, or the sound id for UNLOAD; 0 for PAUSE means any stream. mfVal carries
	 * volume for PLAY and VOLUME, pitch for PITCH and the left level for PAN, whose right level is
	 * mfVal2. mbVal carries loop for PLAY and LOOP, stop-now for UNLOAD and pause for PAUSE.
	 */
	public static final class Command {
		final CommandType mCommand;
		final int mID;
		final float mfVal;
		final float mfVal2;
		final boolean mbVal;
		public Command(CommandType command, int id) { this(command, id, 0.0f, 0.0f, false); }
		public Command(CommandType command, int id, float value) { this(command, id, value, 0.0f, false); }
		public Command(CommandType command, int id, boolean value) { this(command, id, 0.0f, 0.0f, value); }
		public Command(CommandType command, int id, float fVal, boolean bVal) { this(command, id, fVal, 0.0f, bVal); }
		public Command(CommandType command, int id, float left, float right) { this(command, id, left, right, false); }
		private Command(CommandType command, int id, float fVal, float fVal2, boolean bVal) {
			mCommand = command; mID = id; mfVal = fVal; mfVal2 = fVal2; mbVal = bVal;
		}
	};

	private static final int SLEEP_TIME = 5;
	private SoundMan mOwner;
	private final LinkedList<Command> mCommands = new LinkedList<Command>();
	private volatile boolean mRunning = true;
	/** Stream id of the latest play queued; 0 before the first. */
	private volatile int mStreamID = SoundMan.INVALID_ID;
	/** Stream id of the play that update() is feeding, whose end it reports. */
	private int mPlayingID = SoundMan.INVALID_ID;

	/** A clip of the engine's SoundMan, which hears of each sound that ends. */
	public AudioClip(SoundMan owner, int sampleRate, int channelConfig, int encoding, String appTag) throws IllegalStateException {
		this(sampleRate, channelConfig, encoding, appTag);
		mOwner = owner;
	}

	public void addCommand(Command command) {
		synchronized (mCommands) {
			// Known at once, so that calls right after a play find the clip by its stream id.
			if (command.mCommand == CommandType.PLAY) mStreamID = command.mID;
			mCommands.add(command);
		}
	}

	/** @return whether this clip is in use and its latest play has the given stream id */
	public boolean streamID(int streamID) {
		return !available && streamID != SoundMan.INVALID_ID && streamID == mStreamID;
	}

	@Override
	public void run() {
		while (mRunning) {
			update();
			synchronized (mCommands) {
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
		release();
	}

	/** Ends run() after its current pass; the track is released on the clip's thread. */
	public void quit() {
		mRunning = false;
	}

	private void processCommand(Command t) {
		// Commands for an earlier play of this clip are dropped; UNLOAD and PAUSE of all are not.
		if (t.mCommand != CommandType.UNLOAD && t.mID != SoundMan.INVALID_ID && t.mID != mStreamID) return;
		switch (t.mCommand) {
		case PLAY:   mPlayingID = t.mID; play(t.mfVal, t.mbVal); break;
		case STOP:   stop(); break;
		case PAUSE:  pause(t.mbVal); break;
		case UNLOAD:
			// Clearing loop lets a playing clip reach its end, where autokill frees it.
			mLoop = false;
			mAutokill = true;
			if (t.mbVal || mState != AudioTrack.PLAYSTATE_PLAYING) stop();
			break;
		case VOLUME: setVolume(t.mfVal); break;
		case PITCH:  mTrack.setPlaybackRate(Math.round(mTrack.getSampleRate() * t.mfVal)); break;
		case LOOP:   mLoop = t.mbVal; break;
		case PAN:    setPan(t.mfVal, t.mfVal2); break;
		}
	}
	
	public AudioClip(int sampleRate, int channelConfig, int encoding, String appTag) throws IllegalStateException {
		mAppTag = appTag;
		mFile = null;
		mLoop = false;
		mAutokill = false;
		mVolume = mLVolume = mRVolume = 1.0f;
		mState = AudioTrack.PLAYSTATE_STOPPED;
		mDataOffset = 0;
		// First check to see if combination of sampleRate, channelConfig, and encoding are all valid
		int bufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		if (bufSize == AudioTrack.ERROR||bufSize == AudioTrack.ERROR_BAD_VALUE) {
			throw new IllegalStateException("Unable to determine minimum buffer size for AudioTrack (" + bufSize + ")");
		} else if (bufSize <= 0) {
			bufSize = guessMinimumBufferSize(sampleRate, channelConfig, encoding);
		}
		// Twice the reported minimum. Each update writes at most this many bytes, and the silence
		// buffer has the same length, so one silence write fills one chunk. Example: a minimum of
		// 4096 gives 8192-byte chunks.
		mBufferSize = bufSize*2;
		mZeros = new byte[mBufferSize]; // automatically initialized to zeros
		Log.d(mAppTag, "Constructing audio clip with buffer of size " + mBufferSize + " bytes");
		try {
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, mBufferSize, AudioTrack.MODE_STREAM);
			if (mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioTrack in invalid state " + mTrack.getState());
			} else {
				// The track plays from construction on. A stopped or paused clip is fed zeros
				// instead of stopping the track itself.
				mTrack.play();
			}
		} catch(IllegalArgumentException e) {
			Log.e(mAppTag, "ERROR: Unable to create AudioTrack with rate " + sampleRate + ", channelConfig " + channelConfig + ", encoding " + encoding, e);
			if (mTrack != null) {
				mTrack.release();
			}
			throw new IllegalStateException();
		} catch (IllegalStateException e) {
			mTrack.release();
			throw e;
		}
		available = true;
	}
	
	public void release() {
		// stop() comes first so setDataSrc(null) is accepted and the file's reference is dropped.
		// The track cannot be used afterwards.
		this.stop();
		setDataSrc(null);
		mTrack.stop();
		mTrack.release();
		mTrack = null;
	}
	
	@Override
	public String toString() {
		String str ="";
		str += "File: ";
		str += (mFile==null)?"<unknown>":mFile.mDesc.name;
		str += " State: ";
		str += (mState==AudioTrack.PLAYSTATE_PLAYING)?"PLAYING":(mState==AudioTrack.PLAYSTATE_STOPPED)?"STOPPED":"PAUSED";
		str += " loop: " + mLoop + " autokill: " + mAutokill;
		str += " offset: " + mDataOffset + ((mFile==null)?"":" of " + mFile.mDesc.dataSize);
		str += " buf size: " + mBufferSize; 
		return str;
	}
	
	public final boolean supports(WaveFile waveFile) {
		// A null file counts as supported, so clearing the source always passes.
		return ((waveFile == null) || (supports(waveFile.mDesc.rate, waveFile.channelConfig, waveFile.encodingFormat)));   
	}
	
	public boolean supports(int sampleRate, int channelConfig, int encoding) {
		return ( (mTrack != null) && 
				 (mTrack.getSampleRate()        == sampleRate  ) &&
				 (mTrack.getChannelConfiguration() == channelConfig) &&
				 (mTrack.getAudioFormat()    == encoding    ));
	}

	public final int getState() {
		return mState;
	}
	
	public void update() {
		if (!available && mState == AudioTrack.PLAYSTATE_PLAYING) {
			try {
				while(true) {
					// The offset advances by what the track accepted, so a short write resumes on
					// the next update. With looping, reaching the end resets the offset to 0 and
					// the next update writes from the start again, so commands are taken between.
					mDataOffset += writeData();
					if (mDataOffset >= mFile.mDesc.dataSize)
					{
						if (!mLoop)
						{
							int streamID = mPlayingID;
							this.stop();
							if (mOwner != null) mOwner.onSoundCompletion(streamID);
							break;
						}
						else
						{
							mDataOffset = 0;
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			catch(IOException ex) {
				// Stop the sound when the write fails
				Log.e(mAppTag, "ERROR: Unable to write data to audio stream", ex);
				mAutokill = true; // force removal of this sound
				this.stop();
			}
		} else if (mState == AudioTrack.PLAYSTATE_STOPPED) {
			// Keep the stream fed with silence while stopped
			writeZeros();
		} else if (mState == AudioTrack.PLAYSTATE_PAUSED) {
			// Keep the stream fed with silence while paused
			writeZeros();
		}
	} 
	
	/**
	 * Only a stopped clip can change source. An unsupported file clears the source rather than
	 * keeping the old one. Reference counts change only when the file differs.
	 */
	public void setDataSrc(WaveFile file) {
		if (mState != AudioTrack.PLAYSTATE_STOPPED) {
			Log.e(mAppTag, "ERROR: Attempting to change data source on non-stopped audioclip");
		} else {
			if (!this.supports(file)) {
				Log.e(mAppTag, "ERROR: Attempted to set invalid wave file as data source for audio clip");
				file = null;
			}
			if (file != mFile) {
				if (mFile != null) {
					mFile.decRef();
				}
				if (file != null) {
					file.incRef();
				}
				mFile = file;
			}
		}
	}

	public void play(float vol, boolean loop) {
		if (mFile == null) {
			Log.e(mAppTag, "ERROR: Attempting to play audio clip with no data source");
		} else  {
			this.setVolume(vol);
			mState = AudioTrack.PLAYSTATE_PLAYING;
			mLoop = loop;
			mDataOffset = 0;
			// leaving 'available' and autokill unchanged here
		}
	}

	public void stop() {
		// The state must be STOPPED before setDataSrc, which ignores requests on a clip that is
		// not stopped.
		mState = AudioTrack.PLAYSTATE_STOPPED;
		mDataOffset = 0;
		// An autokill clip gives up its file reference and returns to the pool at full volume and
		// its track's own rate.
		if (mAutokill) {
			mRVolume = mLVolume = mVolume = 1.0f;
			mTrack.setPlaybackRate(mTrack.getSampleRate());
			this.setDataSrc(null);
			available = true;
		}
	}

	public void pause(boolean pause) {
		if (pause && mState == AudioTrack.PLAYSTATE_PLAYING) {
			mState = AudioTrack.PLAYSTATE_PAUSED;
		} else if (!pause && mState == AudioTrack.PLAYSTATE_PAUSED) {
			mState = AudioTrack.PLAYSTATE_PLAYING;
		}
	}

	public void setVolume(float vol) {
		// Clamped to 0..1, then multiplied by the pan gains. Volume 0.5 with pan gains 1 and 0.4
		// sets 0.5 left and 0.2 right.
		mVolume = (vol < 0)?0:vol;
		mVolume = (mVolume > 1)?1:mVolume;
		mTrack.setStereoVolume(mVolume*mLVolume, mVolume*mRVolume);
		
	}

	public void setPan(float lvol, float rvol) {
		mLVolume = lvol;
		mRVolume = rvol;
		mTrack.setStereoVolume(mVolume*mLVolume, mVolume*mRVolume);		
	}

	private int writeData() throws IOException {
		// Bytes still to send, capped at one buffer: 10000 bytes with an 8192 buffer go out as
		// 8192, then 1808. Returns 0 when nothing is left.
		int numToWrite = mFile.mDesc.dataSize - mDataOffset;
		numToWrite = (numToWrite > mBufferSize)?mBufferSize:numToWrite;
		int count = 0;
		if (numToWrite != 0) {
			count = mTrack.write(mFile.mData, mFile.mDesc.dataOffset + mDataOffset, numToWrite);
			if (count == AudioTrack.ERROR_INVALID_OPERATION ||
					count == AudioTrack.ERROR_BAD_VALUE) {
				throw new IOException(((count == AudioTrack.ERROR_INVALID_OPERATION)
										?"ERROR_INVALID_OPERATION"
										:"ERROR_BAD_VALUE")
									  + " encountered while attempting to write " 
									  + numToWrite 
									  + " bytes to audio stream");
			}
		}
		return count;
	}
	
	private void writeZeros() {
		int count = mTrack.write(mZeros, 0, mZeros.length);
		if (count == AudioTrack.ERROR_INVALID_OPERATION ||
				count == AudioTrack.ERROR_BAD_VALUE) {
			Log.e(mAppTag, "ERROR: Unable to write zeros to audio stream");
			mAutokill = true; // force removal of this sound
			this.stop();
		}
	}
	
	// Rough estimate of the minimum buffer size, used only as a fallback when
	// AudioTrack.getMinBufferSize does not return a usable value.
	private int guessMinimumBufferSize(int sampleRate, int channelConfig, int encoding) {
		int size = 512; // base size
		switch (encoding) {
		// Falls through into the 8-bit case, so 16-bit doubles the size exactly once.
		case AudioFormat.ENCODING_PCM_16BIT:
			size *= 2;
		case AudioFormat.ENCODING_PCM_8BIT:
		default:
			size *= 1;
		}
		switch (channelConfig) {
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
		case AudioFormat.CHANNEL_OUT_STEREO:
			size *= 2;
			break;
		case AudioFormat.CHANNEL_OUT_QUAD:
			size *= 4;
			break;
		case AudioFormat.CHANNEL_OUT_SURROUND:
			size *= 8;
			break;
		default:
			size *= 1;
		}
		// Example: 16-bit stereo at 44100 Hz gives 512*2*2*4 = 8192 bytes.
		if (sampleRate <= 11025) {
			size *= 1;
		} else if (sampleRate <= 22050) {
			size *= 2;
		} else {
			size *= 4;
		}
		return size;
	}
}
