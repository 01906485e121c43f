/*
 * Runs as an IntentService that loads a playlist from a file, expands the loaded playlist from
 * string-array resources, and saves it, handling one queued request at a time on the worker
 * thread. Each step records a PlaylistStatus both in a field and under "STATUS" in private shared
 * preferences, so other components can read progress through getStatus and the is helpers. Results
 * go out as broadcasts carrying the FILENAME, STATUS or PLAYLIST_ID extras. EXPAND and SAVE work
 * on the static playlist left by an earlier LOAD or EXPAND. A CANCEL intent is acted on in
 * onStartCommand, before it is queued.
 */
package com.tordenor.nct127chainmvsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314306_PlaylistManager extends IntentService
{
	/**
	 * Task for the current load or save. onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent runs on the worker thread, so it is volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Expander of the current EXPAND request, cancelled from the main thread in the same way as
	 * playlistFile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of the service in the process and read by
	 * getLoadedPlaylist.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL in onStartCommand. It is checked after a load, and both before and
	 * after an expansion.
	 */
	private volatile boolean cancelled;

	public Audio314306_PlaylistManager()
	{
		super("Audio314306_PlaylistManager");
	}

	static Playlist getLoadedPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * Returns null and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND). Returns a
	 * playlist only with status FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist;

		playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile)
		{
			try
			{
				final long checkTime;

				// The time is taken before open, so time spent opening does not add to the
				// measured age.
				checkTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if ((playlistFile.isCancelled()) || (playlistFile.hasFailed()))
				{
					playlist = null;
					// The caller reports a cancel as CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long age;

					// A non-positive maximum age means the file never goes stale
					age = checkTime - playlistFile.timestamp;
					// With the default of 86400000, a file stamped 25 hours before checkTime has
					// an age of 90000000, so it is STALE. A timestamp later than checkTime gives a
					// negative age and is also STALE.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is read only after the age check passes, so stale files are
						// never parsed.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				playlist = null;
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status;
		final SharedPreferences preferences;

		status = PlaylistStatus.UNKNOWN;

		preferences = context.getSharedPreferences("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != preferences)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return (status);
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests use.
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved;

		saved = false;
		if ((null != playlist) && (null != filename) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null != playlistFile)
			{
				try
				{
					playlistFile.save(this, filename);

					saved = true;
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast;

					broadcast = new Intent();
					broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				catch (final IOException e)
				{
					saved = false;
					e.printStackTrace();
				}
			}
		}

		// This one branch covers both rejected arguments and a failed write.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field first and then the preference. commit() writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences preferences;

		preferences = getSharedPreferences("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != preferences)
		{
			final SharedPreferences.Editor editor;

			editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends status.name(), so callers set the status before calling. The filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status;

		status = getStatus(context);
		return (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Reads the stored status, so it answers from any context without reference to a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status;

		status = getStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status;

		status = getStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running or pending task is marked cancelled unless status is SAVING, which lets a save
		// in progress finish. The expander is cancelled in either case.
		if ((PlaylistStatus.SAVING != status) && (null != playlistFile) &&
				((playlistFile.isRunning()) || (playlistFile.isPending())))
		{
			playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		if ((null != playlistExpander) &&
				((playlistExpander.isRunning() || (playlistExpander.isPending()))))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action;

			action = intent.getAction();
			if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename;
				final long maxAgeMillis;

				filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the maximum age defaults to one day in milliseconds.
				maxAgeMillis = intent.getLongExtra(
						"com.tordenor.nct127chainmvsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// An absent or empty filename is reported as ERROR_LOADING without touching any
				// file.
				if ((null == filename) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist;

					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result. A cancelled load therefore
					// reports CANCELLED_LOADING, even though loadPlaylist has already stored
					// ERROR_LOADING.
					if ((cancelled) || ((null != playlistFile) && (playlistFile.isCancelled())) ||
							((null != playlistExpander) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								final Intent broadcast;

								broadcast = new Intent();
								broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The static field is shared by later EXPAND and SAVE requests and
								// by getLoadedPlaylist.
								currentPlaylist = playlist;

								broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							final Intent broadcast;

							broadcast = new Intent();
							broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status holds why loading returned null, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist;

				// EXPAND leaves currentPlaylist unchanged until expansion succeeds, so a failure
				// keeps the earlier playlist.
				setStatus(PlaylistStatus.EXPANDING);

				playlist = null;

				final Playlist initialPlaylist;

				// A local copy is taken so that a setLoadedPlaylist call during expansion does not
				// change the playlist being expanded.
				initialPlaylist = currentPlaylist;
				if (null != initialPlaylist)
				{
					final String playlistId;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final String filename;
					final boolean saveAfterExpanding;

					// The id is taken before expansion so that error broadcasts can name the
					// playlist.
					playlistId = initialPlaylist.id;
					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for 0, so the caller must supply all four ids.
					filesResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
					// Only save the expanded playlist if the appropriate flag is true
					// *AND* the filename is not empty
					saveAfterExpanding =
							(null != filename) && (!"".equals(filename)) && (intent.getBooleanExtra(
									"com.tordenor.nct127chainmvsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
					}
					else
					{
						if (null != initialPlaylist)
						{
							final Resources resources;

							resources = this.getResources();
							if (null != resources)
							{
								playlistExpander =
										new Playlist.PlaylistExpander(
												initialPlaylist.id,
												initialPlaylist.name);

								if (null != playlistExpander)
								{
									final String[] files;
									final String[] titles;
									final String[] descriptions;
									final String[] trackTypes;

									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									// The metadata is copied onto the expander before expand so
									// that the result keeps the source playlist's description,
									// artwork, category and source.
									playlistExpander.description = initialPlaylist.description;
									playlistExpander.artwork = initialPlaylist.artwork;
									playlistExpander.category = initialPlaylist.category;
									playlistExpander.source = initialPlaylist.source;

									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}

					// A cancel seen before expanding has been reported above.
					final boolean reported = (PlaylistStatus.CANCELLED_EXPANDING == status);
					// A cancel that arrives during expansion is reported here with the id captured
					// earlier.
					if ((!reported) && ((cancelled) || ((null != playlistExpander) && (playlistExpander.isCancelled()))))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (!reported)
					{
						// A null result means getResources returned null or expand produced
						// nothing.
						if (null == playlist)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);

							if (null != playlist)
							{
								final Intent broadcast;

								broadcast = new Intent();
								broadcast.setAction("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded version.
								currentPlaylist = playlist;

								broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}

							// The save sets its own SAVING, SAVED or ERROR_SAVING status and
							// broadcasts after EXPANDED.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
					}
				}
				else
				{
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.SAVE".equals(action))
			{
				final String filename;
				final Playlist playlist;

				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded, this is null, and savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;

				savePlaylist(playlist, filename);
			}
			else if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancellation is handled here, before the intent is queued behind the running work
		if (null != intent)
		{
			final String action;

			action = intent.getAction();
			// Setting the flag and marking the running task cancelled here takes effect at once.
			// Waiting in the queue behind the running request would come too late.
			if ("com.tordenor.nct127chainmvsong.Audio314306.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (null != playlistFile)
				{
					playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any pending file task or expander.
				stopSelf();
			}
		}

		// A CANCEL intent is still passed on and queued, and it does nothing when it reaches
		// onHandleIntent.
		return (super.onStartCommand(intent, flags, startId));
	}
}
