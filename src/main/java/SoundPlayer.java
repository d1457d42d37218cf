/*
 * Keeps a growable table of sound clips and plays one clip at a time through a single shared MMAPI
 * Player and its backing stream. addSound reads a resource's bytes, picks a MIME type index from
 * the first byte and stores bytes, type and loop count as one row. play reuses the open player
 * when the same index is asked for again; otherwise it releases it and builds a new realized
 * player over the stored bytes. stop, resume, release and setVolume all act on that one shared
 * player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private static Player player;
	private static InputStream stream;

	/**
	 * Each row holds the clip bytes, a Byte index into MIME_TYPES and a Byte loop count, in that
	 * order, and play reads them by those positions.
	 */
	public static Object[][] sounds = new Object[0][];

	/**
	 * Last level given to setVolume; zero or below makes play and resume return without sound.
	 */
	private static byte volume;
	/**
	 * -1 means no player is open; otherwise it is the row whose player is open, so a repeated play
	 * of that row only restarts it.
	 */
	private static byte currentSound = -1;

	private static final String[] MIME_TYPES = {
			"audio/x-wav",        // .wav
			"audio/midi",         // .mid / .midi
			"audio/x-tone-seq",   // tone sequence
			"audio/amr"           // .amr
	};

	/**
	 * Only the low byte counts; for example a first byte of 'R' gives index 0, "audio/x-wav", and
	 * any byte not listed gives index 2.
	 */
	private static final int detectType(int header)
	{
		switch (header & 0xff)
		{
			case 'M':
				return 1; // MIDI
			case 'R':
				return 0; // WAV
			case '#':
				return 3; // AMR
			default:
				return 2; // tone sequence (fallback)
		}
	}

	public static final void addSound(int resourceID, int loopCount)
	{
		int nextIndex = SoundPlayer.sounds.length;
		Object[][] old = SoundPlayer.sounds;
		SoundPlayer.sounds = new Object[nextIndex + 1][];
		System.arraycopy(old, 0, SoundPlayer.sounds, 0, nextIndex);
		byte[] raw = GameUtil.readResource(resourceID);
		SoundPlayer.sounds[nextIndex] = new Object[]{raw, new Byte((byte) detectType(raw[0])), new Byte((byte) loopCount)};
	}

	public static final synchronized void play(int idx)
	{
		// A clip that is already started is never cut off by a new request; the request is
		// dropped.
		if (volume <= 0 || isPlaying()) return;

		try
		{
			if (SoundPlayer.currentSound != idx)
			{
				release();
				stream = new ByteArrayInputStream((byte[]) sounds[idx][0]);
				player = Manager.createPlayer(stream, MIME_TYPES[((Byte) sounds[idx][1]).byteValue()]);
				player.realize();
				player.setLoopCount(((Byte) sounds[idx][2]).byteValue());
				SoundPlayer.currentSound = (byte) idx;
			}
			// Reapplies the stored level so both a reused and a freshly built player run at the
			// current volume.
			setVolume(volume);
			player.start();
		}
		catch (Exception e)
		{
			// playback failures are ignored
		}
	}

	public static final void stop()
	{
		try
		{
			if (player == null) return;
			player.stop();
		}
		catch (MediaException e)
		{
		}
	}

	public static final void resume()
	{
		try
		{
			if (player == null || volume <= 0 || isPlaying()) return;
			player.start();
		}
		catch (MediaException e)
		{
		}
	}

	public static final void release()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
			stream = null;
		}
		// Resetting to -1 forces the next play to build a new player even for the same row.
		SoundPlayer.currentSound = -1;
	}

	public static final void clear()
	{
		release();
		sounds = null;
	}

	public static final void setVolume(int level)
	{
		volume = (byte) level;
		if (player != null)
		{
			((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(level);
		}
	}

	private static boolean isPlaying()
	{
		if (player != null && player.getState() == Player.STARTED)
		{
			return true;
		}
		return false;
	}
}
