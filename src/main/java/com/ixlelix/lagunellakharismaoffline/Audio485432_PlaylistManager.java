/*
 * Runs playlist requests one at a time on a background thread: loading a saved playlist from a
 * file, expanding the current playlist with tracks from string-array resources, saving it, and
 * cancelling work in progress. Each step writes a PlaylistStatus to shared preferences, so other
 * components can poll progress through the static readers. Results go out as local broadcasts. The
 * static currentPlaylist is the shared state that ties the steps together. A successful load or
 * expansion sets it, and expand and save both read it, so a playlist must be loaded or set before
 * those actions can succeed.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio485432_PlaylistManager extends IntentService {
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILENAME = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.LOAD";
    private static final String SHARED_PREFERENCES_NAME = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager";
    /**
     * Key under which persistStatus writes the enum name and readStatus reads it back.
     */
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
    private static final String ACTION_SAVE = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.CANCEL";
    /**
     * Static, so it outlives a single service instance and is visible to the static accessors. It
     * is null until a load succeeds, an expansion succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand, on the main thread, marks it cancelled while onHandleIntent
     * uses it on the worker thread. A new store replaces it on every load and save.
     */
    private volatile Playlist.Store playlistStore;

    private volatile Playlist.Expander expander;

    /**
     * In-memory copy of the last persisted status; broadcasts read their EXTRA_STATUS from here,
     * so callers persist before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request in onStartCommand and never cleared here, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio485432_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super(Audio485432_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 switches off the staleness check in loadPlaylist. Without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio485432_PlaylistManager.ACTION_LOAD, null, context, Audio485432_PlaylistManager.class);
        intent.putExtra(Audio485432_PlaylistManager.EXTRA_FILENAME, filename);
        // Always load the saved playlist
        long maxAgeMillisecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Returns the loaded playlist or null, and persists FRESH, STALE, NOT_FOUND or ERROR_LOADING
     * along the way. If the store ends up cancelled or FAILED without an exception, it returns
     * null and writes no status, so LOADING from onHandleIntent remains. Example: with a max age
     * of 86,400,000 ms and a file saved 172,800,000 ms ago, the age exceeds the limit, so STALE is
     * recorded and null is returned.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        final Playlist playlist;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        // Create the store
        playlistStore = new Playlist.Store();
        // Load the playlist
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()
                        && playlistStore.state != Playlist.Store.State.FAILED) {
                    final long ageMillisecs = now - playlistStore.savedAtMillis;
                    if (maxAgeMillisecs > 0) {
                        // A negative age means the saved timestamp is later than now, and it is
                        // treated as stale like an over-age one.
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            // Playlist is stale, record status and don't
                            // try to use it
                            persistStatus(PlaylistStatus.STALE);
                            // Nothing loaded - return null
                            return null;
                        }

                    }
                    // --- Loaded playlist is good --- //
                    playlist = new Playlist(playlistStore, this);
                    persistStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // -- Nothing was loaded - Return null --- //
                return null;
            } catch (FileNotFoundException e) {
                // This is OK - status=NOT_FOUND is set below
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                // Return null, and record an unloaded status below
                e.printStackTrace();
                // Both catch blocks fall through to the persistStatus call below with the chosen
                // error status.
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Nothing was loaded.  Record the error status and return null
            persistStatus(errorStatus);
        }
        return null;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Default to unknown state
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status of this service
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            String statusName = sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast constants, but not the EXTRA_ keys, which use
     * a different prefix.
     */
    public static String getPackagePrefix() {
        return "com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.";
    }

    /**
     * Lets other code seed the shared playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio485432_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Validates the arguments, records SAVING, builds a store from the playlist and writes it to
     * app-private storage. It then records SAVED and broadcasts PLAYLIST_SAVED. Any IOException,
     * including one from flush or close, ends in ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // --------------------------------------- //
        // --- Save a playlist to filesystem --- //
        // --------------------------------------- //
        // Validate args
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            // No playlist to save
            persistStatus(PlaylistStatus.ERROR_SAVING);
            // Here filename may itself be null, and then broadcastError leaves out the filename
            // extra.
            broadcastError(filename, null);
            return;
        }
        // Persisting SAVING before the store exists means onDestroy will not mark this store
        // cancelled, and isSavingOrExpanding reports true.
        persistStatus(PlaylistStatus.SAVING);
        // Create playlist playlistStore from the playlist
        playlistStore = new Playlist.Store(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            // Mark status to saving
            playlistStore.state = Playlist.Store.State.RUNNING;
            // Write playlist to filesystem
            DataOutputStream stream = null;
            try {
                // MODE_PRIVATE replaces any existing file of the same name in the app's internal
                // storage.
                stream = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistStore.write(stream);
                // Playlist saved
                playlistStore.state = Playlist.Store.State.COMPLETED;
            } catch (IOException e) {
                // Mark playlist had error saving
                playlistStore.state = Playlist.Store.State.FAILED;
                // Rethrown so the outer catch records ERROR_SAVING; the finally block still closes
                // the stream first.
                throw e;
            } finally {
                // Close stream
                if (stream != null) {
                    try {
                        // The nested try makes close run even when flush throws. Either failure
                        // then reaches the outer catch, even though the store state may already
                        // read COMPLETED.
                        try {
                            stream.flush();
                        } finally {
                            // closed even when the flush fails
                            stream.close();
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
            // Reached only when write, flush and close have all succeeded.
            persistStatus(PlaylistStatus.SAVED);
            // Broadcast playlist saved with filename, so
            // that clients can load it via key (filename)
            // if they so desire.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and then commits synchronously on the worker thread, so a readStatus call
     * made after this returns sees the new value.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must handle
     * their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * May return null before any playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return Audio485432_PlaylistManager.currentPlaylist;
    }

    /**
     * This method returns true if the stored status of this class is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before onHandleIntent runs, because every result is
        // sent through it.
        super.onCreate();
        // Initialize broadcaster for this service
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running loads are marked cancelled on shutdown. A store used for saving is
        // left alone while the status is SAVING, so the write can finish.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.state == Playlist.Store.State.PENDING
                || playlistStore.state == Playlist.Store.State.RUNNING)) {
            // Service is shutting down, set status to cancelled - we don't need it anymore
            // Don't cancel that saving operation!
            playlistStore.state = Playlist.Store.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            // Playlist is being expanded.  Cancel it
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService processes queued intents one at a time on its worker thread, in arrival
     * order. The action decides which branch runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intent will be null if service was restarted due to crash
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Signal the service has started loading
                persistStatus(PlaylistStatus.LOADING);
                // Load playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // Bad filename
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading, so CANCELLED_LOADING overwrites whatever status
                // loadPlaylist persisted, and an error broadcast replaces the NOT_LOADED one.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // A cancellation signal was received, abort
                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast error
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // Playlist failed to load - broadcast it for listeners
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the store failed without an exception.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);
                    return;
                }
                if (playlist != null) {
                    // Playlist loaded; send to listeners
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Cache this playlist for any other instance (activities) that may invoke this service
                    currentPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                // Expand playlist
                // Initialize playlist from the intent given in the service start
                final Playlist partialPlaylist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = true;
                if (partialPlaylist == null) {
                    // We need a playlist to work with.  If we don't have one,
                    // then there is no point in going further
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                    return;
                }

                // Get the id of the playlist
                playlistId = (partialPlaylist == null ? null : partialPlaylist.id);

                // Get arguments needed to expand this playlist
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is set and the filename is not empty. A missing
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // --- Communicate with the Playlist.Expander --- //
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast cancellation to interested listeners
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    // Get a reference to the system resources for this context
                    Resources resources = getResources();
                    if (resources != null) {
                        // Initialize expander
                        expander = new Playlist.Expander(partialPlaylist.id, partialPlaylist.name);
                        if (expander != null) {
                            // Load arrays of files for expansion
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.shuffle = partialPlaylist.shuffle;
                            expander.repeat = partialPlaylist.repeat;
                            expander.currentTrack = partialPlaylist.currentTrack;
                            expander.position = partialPlaylist.position;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, and build() produces the expanded playlist.
                            expandedPlaylist = expander.setTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }

                }

                // Checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null && expander.isCancelled())) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast cancellation
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    // Expansion didn't work; something went wrong
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast the error
                    broadcastError(null, playlistId);
                    return;
                }


                // --- Playlist was expanded --- //
                persistStatus(PlaylistStatus.EXPANDED);
                // Notify the AudioService
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Playlist expanded; send to listeners
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Let's cache it as the current playlist
                    currentPlaylist = expandedPlaylist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandIntent);
                }
                // --------------------------------------- //
                // --- Save the expanded playlist --- //
                // --------------------------------------- //
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null or the filename is empty, savePlaylist replaces this
                // status with ERROR_SAVING and broadcasts an error.
                persistStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The flags were already set in onStartCommand when this intent arrived, so
                // nothing remains to do when it reaches the queue.
                return;
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent is delivered, ahead of the worker queue. A
     * cancel therefore flags the running store and expander at once, for onHandleIntent to see
     * after its current step. The intent is still handed to super, so it also gets queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancellation flags
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // This flag is checked when the playlist is being expanded,
            // and when it is being loaded from the saved playlist
            if (playlistStore != null) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service stop, which in turn runs onDestroy and its own cancellation
            // checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
