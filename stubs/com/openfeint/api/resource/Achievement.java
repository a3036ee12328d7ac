package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an OpenFeint achievement (the game service is not rebuilt): progress is kept here,
 * per achievement id; 100 percent unlocks it.
 */
public class Achievement {
	static final Map<String, Float> sProgress = new HashMap<String, Float>();

	public abstract static class UpdateProgressionCB {
		public abstract void onSuccess(boolean newlyUnlocked);
	}

	public final String resourceID;
	public float percentComplete;
	public boolean isUnlocked;

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
		synchronized (sProgress) {
			Float progress = sProgress.get(resourceID);
			percentComplete = progress == null ? 0 : progress;
		}
		isUnlocked = percentComplete >= 100;
	}

	public void updateProgression(float percent, UpdateProgressionCB cb) {
		boolean wasUnlocked = isUnlocked;
		synchronized (sProgress) {
			percentComplete = Math.max(percentComplete, Math.min(100, percent));
			sProgress.put(resourceID, percentComplete);
		}
		isUnlocked = percentComplete >= 100;
		if (cb != null) cb.onSuccess(isUnlocked && !wasUnlocked);
	}
}
