package fr.welmevio.solemwf.data_model;

import android.media.AudioManager;
import android.media.SoundPool;

import fr.welmevio.solemwf.R;

public class SoundPlayer {

	private int	mRightSound, mWrongSound;
	private SoundPool		mSndPool;
	private static SoundPlayer instance;

	/**
	 * Retourne l'objet unique de la classe.
	 * C'est un singleton.
	 */
	synchronized public static SoundPlayer getInstance() {
		// Synchronized so that concurrent first calls still create only one pool.
		if (instance == null) {
			instance = new SoundPlayer();
		}
    	return instance;
	}

	/**
	 * Constructeur.
	 */
	SoundPlayer() {
		// A single stream, so starting a new sound stops the one already playing.
		mSndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		loadSounds();
	}

	/**
	 * Charge les sons uatilisés dans le pool.
	 */
	private void loadSounds() {
		// Prepare sounds.
		mRightSound = mSndPool.load(App.getInstance(), R.raw.ping, 1);
		mWrongSound = mSndPool.load(App.getInstance(), R.raw.basso, 1);
	}

	/**
	 * Joue le son d'alerte correspondant à l'événement.
	 * @param	isRight Vaut 'true' si ça s'est bien passé.
	 */
	public void playSound(boolean isRight) {
		int	wave = isRight ? mRightSound : mWrongSound;
		// Full volume on both channels, priority 0, no loop, normal rate.
		mSndPool.play(wave, 1, 1, 0, 0, 1.0f);
	}

}
