/*
 * A MediaPlayer shadow whose start() reaches ShadowMediaPlayer only when the player is not both
 * STARTED and really playing.
 */
package com.elmefen;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer restarts its clock when start() comes while it plays; a device's
 * goes on, as the SDK's player checks (which call start() each second) expect.
 */
@Implements(MediaPlayer.class)
public class StartOnceMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void start() {
		// A STARTED player that is no longer really playing still gets started again.
		if (getState() != State.STARTED || !isReallyPlaying()) super.start();
	}
}
