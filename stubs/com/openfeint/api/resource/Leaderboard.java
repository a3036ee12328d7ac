package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for an OpenFeint leaderboard (the game service is not rebuilt): keeps its scores. */
public class Leaderboard {
	static final Map<String, List<Long>> sScores = new HashMap<String, List<Long>>();

	public final String resourceID;

	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}

	/** @return whether the score is the board's best so far */
	boolean add(long score) {
		synchronized (sScores) {
			List<Long> scores = sScores.get(resourceID);
			if (scores == null) sScores.put(resourceID, scores = new ArrayList<Long>());
			boolean best = true;
			for (long s : scores) best &= score > s;
			scores.add(score);
			return best;
		}
	}
}
