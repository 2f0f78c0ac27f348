package unnamed;

import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the level music and the sound effects from WAV files in one folder. A sound that can't be
 * played (no audio device, missing file) is skipped and the game goes on silent.
 */
public final class SoundPlayer {

	private final String		soundPath;

	private final Hashtable		players		= new Hashtable();

	private Player				music		= null;

	// true while the level music should be heard
	private boolean				musicOn		= false;

	public SoundPlayer(final String path, final DominoCanvas canvas) {
		soundPath = path;
	}

	// returns the player of a file, created on first use, or null
	private Player player(final String name) {
		Player p = (Player)players.get(name);
		if (p == null) {
			try {
				p = Manager.createPlayer(getClass().getResourceAsStream(soundPath + name + ".wav"), "audio/x-wav");
				p.realize();
				p.prefetch();
				players.put(name, p);
			} catch (final Exception e) {
				return null;
			}
		}
		return p;
	}

	private void play(final Player p, final int loops) {
		try {
			p.stop();
			p.setMediaTime(0);
			p.setLoopCount(loops);
			p.start();
		} catch (final Exception e) {
		}
	}

	private void effect(final String name) {
		final Player p = player(name);
		if (p != null) {
			play(p, 1);
		}
	}

	private void stopMusic() {
		if (music != null) {
			try {
				music.stop();
			} catch (final Exception e) {
			}
		}
	}

	// false stops the music, true starts it again
	public void setMusic(final boolean on) {
		musicOn = on;
		if (on && music != null) {
			play(music, -1);
		} else {
			stopMusic();
		}
	}

	// loops the music of a location, 0..3
	public void playLevelMusic(final int location) {
		setMusic(false);
		music = player("music" + location);
		setMusic(true);
	}

	public void playFire() {
		effect("fire");
	}

	public void playBurst() {
		effect("burst");
	}

	public void playThud() {
		effect("thud");
	}

	public void playSlide() {
		effect("slide");
	}

	public void playStep() {
		effect("step");
	}

	public void playSpring() {
		effect("spring");
	}

	public void playWin() {
		effect("win");
	}

	public void playLose() {
		effect("lose");
	}

	// stops the music while the game is paused
	public void pause() {
		stopMusic();
	}

	// starts the music again if it was playing before the pause
	public void resume() {
		if (musicOn) {
			setMusic(true);
		}
	}
}
