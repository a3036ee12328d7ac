/*
 * Public hook that the host app implements to receive labelled events and their attribute maps.
 */
package com.brirevex.ads;

import java.util.Map;

/**
 * Receives the custom events a playback sends with ads.java_event; what it returns goes back to
 * the playback.
 */
public interface EventListener {
	Object onEvent(String label, Map<?, ?> attributes);
}
