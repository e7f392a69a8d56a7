/*
 * Stand-in for com.nokia.mid.sound.Sound of the Nokia UI API: the phone's tone player is a
 * device, so this plain stand-in keeps only the state and makes no sound; a tune ends as soon as
 * it is played.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}

	public void release() {
		state = SOUND_UNINITIALIZED;
	}

	public int getState() {
		return state;
	}
}
