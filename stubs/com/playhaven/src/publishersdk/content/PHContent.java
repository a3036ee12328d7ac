package com.playhaven.src.publishersdk.content;

/** Stand-in for the content PlayHaven serves for a placement. */
public class PHContent {
	public final String placement;

	PHContent(String placement) {
		this.placement = placement;
	}
}
