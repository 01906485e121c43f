/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file with an age check, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step stores its
 * PlaylistStatus in a field and also in private shared preferences, so other components can poll
 * it through getStatus and the is... helpers. Results go out as broadcasts with the DEFAULT
 * category, and a successful load or expand replaces the static currentPlaylist. CANCEL is caught
 * in onStartCommand, so it can reach a load or expand that is already running.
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

public class Audio314290_PlaylistManager extends IntentService {

	/**
	 * These task objects and the cancel flag are written by onStartCommand on the main thread and
	 * read on the worker thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Shared static playlist that other components read through getCurrentPlaylist(). A successful load
	 * or expand replaces it.
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * This is the last status set by this instance, and broadcastError and PLAYLIST_NOT_LOADED
	 * report it. The copy that getStatus reads lives in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio314290_PlaylistManager() {
		super("Audio314290_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist only when the header read succeeds and the file passes the age check.
	 * Otherwise it returns null and leaves the reason in status. The new PlaylistFile is kept in
	 * playlistFile so that a CANCEL can mark it while open or readPlaylist runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			
			try {
				
				// The time is taken before opening, so the file's age is measured from the moment
				// the check began.
				final long checkTime = System.currentTimeMillis();

				playlistFile.open(this, filename);
				// A cancelled or failed header read returns null with ERROR_LOADING. The caller
				// reports a cancel as CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Age of the file in ms. With maxAgeMillis 86400000 (one day), a file stamped
					// 90000000 ms ago is STALE. A future timestamp (age < 0) is STALE too. A
					// maxAgeMillis of 0 or less turns the age check off.
					final long age = checkTime - playlistFile.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						// FRESH is set only after readPlaylist has returned without throwing.
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
		
	}

	/**
	 * Works from any context and returns UNKNOWN when nothing has been stored. valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the STATUS key must match the ones used in setStatus.
		SharedPreferences preferences = context.getSharedPreferences(
			"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	/**
	 * These checks read the persisted status, so they reflect the most recent step recorded by any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent or an unknown action does nothing.
		if (intent != null) {
			
			final String action = intent.getAction();
			String filename;
			
			if ("com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.action.LOAD".equals(action)) {
			
				// LOADING is persisted before the filename is checked, so observers see it even
				// for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 24 hours, which is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
					"com.tordenor.nct127chainmvsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 60L * 60L * 1000L
				);
				if (null != filename && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of the three cancel signals wins over a loaded playlist. A playlist read
					// just before a CANCEL arrived is therefore dropped and never published.
					final boolean cancelRequested = cancelled;
					final boolean fileCancelled = playlistFile != null && playlistFile.isCancelled();
					final boolean expanderCancelled = playlistExpander != null && playlistExpander.isCancelled();
					
					if (cancelRequested || fileCancelled || expanderCancelled) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {

						if (playlist != null) {

							Intent broadcast = new Intent();

							broadcast.setAction(
								"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							
							broadcast.putExtra(
								"com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename
							);

							sendBroadcast(broadcast);

						}

					} else {

						Intent broadcast = new Intent();

						broadcast.setAction(
							"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Status carries the reason from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());

						broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcast);

					}
					
				} else {
					
					// A null or empty filename skips loading entirely and is reported as
					// ERROR_LOADING along with whatever filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
				
			} else if ("com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.action.EXPAND".equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist;
				
				// Expansion starts from the playlist that an earlier LOAD or EXPAND published.
				// With no such playlist, the request ends as ERROR_EXPANDING and the error
				// broadcast carries neither id.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {

					final String playlistId = initialPlaylist.id;
					
					// Each resource id defaults to 0 when its extra is missing. getStringArray(0)
					// then throws Resources.NotFoundException, which propagates out of
					// onHandleIntent.
					final int filesResId =
						intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILES_RES_ID", 0);

					final int titlesResId =
						intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TITLES_RES_ID", 0);

					final int descriptionsResId = 
						intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					final int trackTypesResId =
						intent.getIntExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

//					Save the expanded playlist if the "Save after expanding" extra
// 						evaluates to true and the filename is not the empty string.
					filename = intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME");
					
					final boolean saveAfterExpanding = filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(
							"com.tordenor.nct127chainmvsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
						);

					// Cancel is checked before the resources are read, so a request cancelled by
					// this point does no expansion work.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						playlist = null;
						
					} else if (initialPlaylist != null) {
						
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						Resources resources = getResources();
						if (resources != null) {

							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it part way through.
							playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							if (null != playlistExpander) {

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								// Metadata that the constructor does not take is copied from the
								// initial playlist, so the expanded playlist keeps it.
								playlistExpander.description = initialPlaylist.description;
								playlistExpander.artwork = initialPlaylist.artwork;
								playlistExpander.category = initialPlaylist.category;
								playlistExpander.source = initialPlaylist.source;

								// The four arrays are passed in the order files, titles,
								// descriptions, track types. toPlaylist then turns the expander's
								// result into a new Playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								
							} else {
								
								playlist = null;
								
							}

						} else {
							
							playlist = null;
							
						}
						
					} else {
						
						playlist = null;
						
					}
					
					// A cancel seen before expanding has been reported above.
					final boolean reported = status == PlaylistStatus.CANCELLED_EXPANDING;
					// A cancel during expand is seen either through the shared flag or through the
					// expander's own state. Because && binds tighter than ||, the expander is
					// consulted only when it is not null.
					final boolean cancelledExpanding = cancelled || playlistExpander != null && playlistExpander.isCancelled();
					
					if (!reported && cancelledExpanding) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						// EXPANDED is set before the broadcast, so a receiver that checks
						// getStatus already sees it.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {

							Intent broadcast = new Intent();

							broadcast.setAction(
								"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// As in LOAD, the shared playlist is replaced with the expanded one
							// before broadcasting.
							currentPlaylist = playlist;
							
							broadcast.putExtra(
								"com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id
							);

							sendBroadcast(broadcast);

						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING. The target is the FILENAME
						// extra of this EXPAND intent.
						if (saveAfterExpanding) {
						
							savePlaylist(playlist, filename);
						
						}

					} else if (!reported) {

						// This is reached when expansion produced no playlist and no cancel was
						// seen.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			} else if ("com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.action.SAVE".equals(action)) {
			
				// SAVING is set here and again inside savePlaylist. A null current playlist or a
				// missing filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME")
				);

			} else if ("com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.action.CANCEL".equals(action)) {
				
//				Cancelling is handled in onStartCommand().
				
			}
			
		}
		
	}

	/**
	 * Runs on the main thread for every start request, before IntentService queues the intent.
	 * That lets a CANCEL take effect while earlier work is still running. The CANCEL intent is
	 * still passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				
				if (playlistFile != null) {
					
					// Setting the state directly marks the file task as cancelled, and
					// loadPlaylist's isCancelled check and the checks after it pick this up.
					playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
					
				}
				if (playlistExpander != null) {
					
					playlistExpander.cancel();
				
				}
				
				// stopSelf requests shutdown, and onDestroy then cancels any file or expander task
				// that is still pending or running.
				stopSelf();

			}
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException from save falls through to ERROR_SAVING and an error
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces any loaded file task in the shared field, so while status is SAVING
			// onDestroy leaves this write alone.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {

				try {

					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();

					broadcast.setAction(
						"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(
						"com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME",
						filename
					);

					sendBroadcast(broadcast);

					// Returning here keeps the shared error path below for failures only.
					return;

				} catch (IOException e) {
					
					e.printStackTrace();

				}

			} else {

				return;

			}

		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	
	/**
	 * Persists the name under STATUS with commit, which writes synchronously. getStatus therefore
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences(
			"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("STATUS", newStatus.name());
				editor.commit();

			}

		}
	}
	
	/**
	 * The STATUS extra is the current status, so callers must set the specific error or cancel
	 * status first. FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(
			"com.tordenor.nct127chainmvsong.Audio314290.PlaylistManager.broadcast.ERROR"
		);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.tordenor.nct127chainmvsong.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra(
				"com.tordenor.nct127chainmvsong.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(
				"com.tordenor.nct127chainmvsong.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}

		sendBroadcast(broadcast);
		
	}
	
	@Override
	public void onDestroy() {
		
		// A file task is not cancelled while status is SAVING, so an unfinished write is not
		// marked as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning())) {

			playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			
		}
	
		// A pending or running expander is cancelled so that the worker thread can stop early.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
		
			playlistExpander.cancel();
			
		}
		
		super.onDestroy();
	}
	
}
