package com.openfeint.api.resource;

/** Stand-in for an OpenFeint score (the game service is not rebuilt). */
public class Score {

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
	}

	public final long score;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		boolean best = leaderboard.add(score);
		if (cb != null) cb.onSuccess(best);
	}
}
