/*
 * Loads AMR or MIDI resources into a table of clips and plays at most one at a time through an
 * MMAPI Player. init must succeed first; until then every method returns -1 (playNext returns 0)
 * or does nothing. queueClip keeps the highest-priority request as the single pending clip. Each
 * playNext call then either lets a playing clip continue, replaces it with a higher-priority
 * pending clip, or releases a finished player and starts the pending one. Apart from mimeTypes,
 * all state is static, so every instance shares the clips, the pending clip and the player.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager
{

	/**
	 * Each construction replaces the shared static table with an empty 16-slot array and clears
	 * the pending clip and player, so clip indices handed out earlier no longer refer to anything.
	 */
	SoundManager()
	{
		initialized = false;
		clips = new SoundClip[16];
		clipCount = 0;
		pendingClip = null;
		player = null;
	}

	// true when the MMAPI Player class is present
	public static boolean isAvailable()
	{
		Class playerClass;
		try
		{
			// Class.forName throws when the class cannot be found, which returns false through the
			// catch; a class it does return is never null, so the check below passes whenever this
			// line succeeds.
			playerClass = Class.forName("javax.microedition.media.Player");
		}
		catch (Exception ex)
		{
			return false;
		}
		if (playerClass != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Exact string match against the list that init fetched; the loaders check initialized before
	 * calling it, so the list is filled by then.
	 */
	private static boolean isSupportedType(final String type)
	{
		for (int index = 0; index < supportedTypes.length; ++index)
		{
			if (type.compareTo(supportedTypes[index]) == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 only on the first successful call, and -1 if already initialized or if MMAPI is
	 * absent. Passing null to getSupportedContentTypes asks for the types of every protocol.
	 */
	public final int init()
	{
		if (initialized)
		{
			return -1;
		}
		if (!isAvailable())
		{
			return -1;
		}
		supportedTypes = Manager.getSupportedContentTypes(null);
		player = null;
		pendingClip = null;
		clipCount = 0;
		initialized = true;
		return 0;
	}

	/**
	 * available() is taken as the length; when it reports 0, skip(65535) counts bytes up to that
	 * cap instead. An IOException gives 0, which both loaders treat as a failure.
	 */
	private long getResourceLength(final String path)
	{
		try
		{
			InputStream inputStream;
			long n;
			if ((n = (inputStream = this.getClass().getResourceAsStream(path)).available()) == 0L)
			{
				n = inputStream.skip(65535L);
			}
			inputStream.close();
			return n;
		}
		catch (IOException ex)
		{
			return 0L;
		}
	}

	/**
	 * Reads the whole resource into a new array and fills soundClip as type 1, with the priority
	 * narrowed to a byte. Returns 0 on success, or -1 if not initialized, if audio/amr is not
	 * supported, if the length is 0, or on any exception, which also prints the path.
	 */
	private int loadAmr(final String path, final SoundClip soundClip, final int priority)
	{
		if (!initialized)
		{
			return -1;
		}
		if (!isSupportedType(mimeTypes[1]))
		{
			return -1;
		}
		try
		{
			final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
			// The length comes from a second stream on the same path; readFully must then get
			// exactly that many bytes from the first stream, or it throws EOFException into the
			// catch.
			final int length = (int)this.getResourceLength(path);
			if (length == 0)
			{
				return -1;
			}
			final byte[] data = new byte[length];
			new DataInputStream(resourceAsStream).readFully(data, 0, length);
			soundClip.data = data;
			soundClip.priority = (byte)priority;
			soundClip.type = 1;
			resourceAsStream.close();
			return 0;
		}
		catch (Exception ex)
		{
			System.out.println(new StringBuffer().append("Load error: ").append(path).toString());
			return -1;
		}
	}

	/**
	 * Same steps as loadAmr, but it requires audio/midi support and marks the clip as type 2,
	 * which selects the MIME type when the clip is played.
	 */
	private int loadMidi(final String path, final SoundClip soundClip, final int priority)
	{
		if (!initialized)
		{
			return -1;
		}
		if (!isSupportedType(mimeTypes[2]))
		{
			return -1;
		}
		try
		{
			final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
			final int length = (int)this.getResourceLength(path);
			if (length == 0)
			{
				return -1;
			}
			final byte[] data = new byte[length];
			new DataInputStream(resourceAsStream).readFully(data, 0, length);
			soundClip.data = data;
			soundClip.priority = (byte)priority;
			soundClip.type = 2;
			resourceAsStream.close();
			return 0;
		}
		catch (Exception ex)
		{
			System.out.println(new StringBuffer().append("Load error: ").append(path).toString());
			return -1;
		}
	}

	/**
	 * Makes a new clip that shares source's byte array and type but has its own priority, and
	 * returns its index. source must be a valid index, and only -1 is rejected, so a failed
	 * loadClip result returns -1 from here as well. The total of loaded and duplicated clips has
	 * to stay within the 16 slots.
	 */
	public static int duplicateClip(final int source, final int priority)
	{
		if (!initialized)
		{
			return -1;
		}
		if (source == -1)
		{
			return -1;
		}
		clips[clipCount] = new SoundClip();
		clips[clipCount].data = clips[source].data;
		clips[clipCount].priority = (byte)priority;
		clips[clipCount].type = clips[source].type;
		++clipCount;
		return clipCount - 1;
	}

	/**
	 * Tries the AMR path first and uses MIDI only when the AMR path is null or fails to load. The
	 * slot at clipCount is filled before loading, but clipCount advances only on success, so the
	 * next call overwrites a failed slot.
	 */
	public final int loadClip(final String amrPath, final String midiPath, final int priority)
	{
		if (!initialized)
		{
			return -1;
		}
		clips[clipCount] = new SoundClip();
		if (amrPath != null)
		{
			if (loadAmr(amrPath, clips[clipCount], priority) == 0)
			{
				++clipCount;
				return clipCount - 1;
			}
		}
		if (midiPath != null)
		{
			if (loadMidi(midiPath, clips[clipCount], priority) == 0)
			{
				++clipCount;
				return clipCount - 1;
			}
		}
		return -1;
	}

	/**
	 * A request replaces the pending clip only if its priority is strictly higher. For example,
	 * with two priority-3 requests before the next playNext, the first one plays. An index outside
	 * 0..clipCount-1 returns -1.
	 */
	public static int queueClip(final int index)
	{
		if (!initialized)
		{
			return -1;
		}
		if (index < 0 || index >= clipCount)
		{
			return -1;
		}
		if (pendingClip == null || clips[index].priority > pendingClip.priority)
		{
			pendingClip = clips[index];
		}
		return 0;
	}

	/**
	 * Returns 0, or -1 when starting the pending clip failed; lastResult keeps the same value.
	 */
	public final int playNext()
	{
		if (!initialized)
		{
			return 0;
		}
		lastResult = 0;
		if (player != null)
		{
			// 400 is Player.STARTED. While a clip is still playing, a pending clip interrupts it
			// only with a strictly higher priority; otherwise the request is discarded rather than
			// kept for later.
			if (player.getState() == 400)
			{
				if (pendingClip != null)
				{
					if (currentPriority < pendingClip.priority)
					{
						stopPlayer();
					}
					else
					{
						pendingClip = null;
						return lastResult;
					}
				}
			}
			else
			{
				// A player that is no longer started, for example one that has reached its end, is
				// released here before any new clip starts.
				stopPlayer();
			}
		}
		if (pendingClip != null)
		{
			// The pending clip is cleared whether or not starting succeeded.
			lastResult = startPlayer(pendingClip);
			pendingClip = null;
		}
		return lastResult;
	}

	public final void stop()
	{
		if (!initialized)
		{
			return;
		}
		stopPlayer();
	}

	/**
	 * Builds a Player from the bytes of pendingClip, which is the clip playNext passes in, using
	 * the MIME type at mimeTypes[type]. It plays the clip once and records its priority for the
	 * interruption test in playNext. On failure any partly built player is closed and cleared, and
	 * -1 is returned.
	 */
	private int startPlayer(final SoundClip soundClip)
	{
		if (!initialized)
		{
			return -1;
		}
		if (soundClip == null)
		{
			return -1;
		}
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(pendingClip.data), mimeTypes[soundClip.type]);
			player.realize();
			player.setLoopCount(1);
			player.start();
			currentPriority = soundClip.priority;
			return 0;
		}
		catch (Exception ex)
		{
			if (player != null)
			{
				player.close();
			}
			player = null;
			return -1;
		}
	}

	/**
	 * Stops, deallocates and closes the player in that order, then resets currentPriority to 0. If
	 * any step throws, the message is printed and player stays set, so a later stopPlayer call
	 * tries again.
	 */
	private static void stopPlayer()
	{
		if (!initialized)
		{
			return;
		}
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			currentPriority = 0;
		}
		catch (Exception ex)
		{
			System.out.println("Error stop sound !");
		}
	}

	/**
	 * Indexed directly by a clip's type code, so slot 0 holds no format.
	 */
	public final String[] mimeTypes = {null, "audio/amr", "audio/midi"};
	private static boolean initialized;
	private static SoundClip[] clips;
	private static int clipCount;
	/**
	 * The single clip waiting for the next playNext; null when nothing is queued.
	 */
	private static SoundClip pendingClip = null;
	private static String[] supportedTypes;

	private static Player player;
	/**
	 * Priority of the clip that is playing now, and 0 once it has been stopped.
	 */
	private static byte currentPriority;
	private static int lastResult;
}
