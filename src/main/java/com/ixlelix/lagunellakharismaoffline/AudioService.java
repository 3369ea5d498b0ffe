/*
 * Plays one playlist track at a time with a MediaPlayer and announces each change through local
 * broadcasts. Start commands carry actions: play, a pause toggle, stop, next and previous. A PLAY
 * for a playlist not yet held waits in the pending fields until onPlaylistLoaded hands that
 * playlist over on the main thread. playCurrent picks a source (cached file, then asset, then the
 * uri itself) and prepares asynchronously; onPrepared seeks and starts. Positions are stored into
 * the playlist and AudioCacheService on pause and release, and reset to 0 on completion.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer and reports its state through local
 * broadcasts. It is started with the action strings below and bound for its accessors.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.ixlelix.lagunellakharismaoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlelix.lagunellakharismaoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlelix.lagunellakharismaoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlelix.lagunellakharismaoffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlelix.lagunellakharismaoffline.audio.action.PREVIOUS";
    private static final String ACTION_START = "com.ixlelix.lagunellakharismaoffline.audio.action.START";

    private static final String EXTRA_TRACK_INDEX = "com.ixlelix.lagunellakharismaoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlelix.lagunellakharismaoffline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlelix.lagunellakharismaoffline.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlelix.lagunellakharismaoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlelix.lagunellakharismaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlelix.lagunellakharismaoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlelix.lagunellakharismaoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlelix.lagunellakharismaoffline.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.ixlelix.lagunellakharismaoffline.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlelix.lagunellakharismaoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ixlelix.lagunellakharismaoffline.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlelix.lagunellakharismaoffline.extra.ERROR_MESSAGE";

    // The running instance, for the static playlist hooks
    private static volatile AudioService instance;

    /** Where the next track starts, in ms; 0 starts from the position the audio cache recorded. */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Kept in step with playlist.playerState by setState and setPlaylist.
     */
    private State state = State.Stopped;
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next release; getDuration, getPosition and seekTo check
     * it because the player answers those only once prepared.
     */
    private boolean prepared;
    /**
     * The seek target for the track being prepared, taken from startPosition or from the position
     * the cache recorded.
     */
    private int preparedStart;
    private boolean autoResume;

    // A PLAY request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 when no request is waiting.
     */
    private int pendingTrackIndex = -1;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler: playlist callbacks arrive on a worker thread and are posted here, so
     * the pending fields and the player are touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Until this runs, audioCacheService is null, and playback skips cached files and
            // stored positions.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    /**
     * Called by the playlist manager (on its worker thread) when a playlist has been loaded.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Reads instance once into a local, so that an onDestroy clearing it between the check and
        // the post cannot cause a null dereference.
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingRequest(loadedPlaylist);
                }
            });
        }
    }

    /**
     * Called by the playlist manager (on its worker thread) when a playlist has been expanded.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        // An expanded playlist is handled like a freshly loaded one: it plays only if its id
        // matches a waiting request.
        onPlaylistLoaded(expandedPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The connection arrives asynchronously, so a play that comes before it uses neither the
        // cache nor stored positions.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Records the position before unbinding, while the cache service can still store it.
        releasePlayer(true);
        unbindService(cacheConnection);
        audioCacheService = null;
        // Clears instance only if it still points here, so an instance that has already replaced
        // this one stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A null playlist id plays from the held playlist. For example, an id "b" while "a" is
            // held waits for "b" to load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here yet: have it loaded and play once onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent nothing is loaded here, and the request waits until some
                // load of the same id arrives.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles: playing pauses and paused resumes, while Preparing and Stopped ignore
            // it.
            if (isPlaying()) {
                pause();
            } else if (isPaused()) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // playCurrent runs only when next returns true; otherwise the current track keeps
            // going.
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // ACTION_START: nothing to play
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes on the current state at once instead of waiting for the next
            // setState.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current item is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public State getState() {
        return state;
    }

    /** Track length in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Play position in ms, -1 when unknown. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The new position goes into the playlist and the broadcast at once, but reaches the
            // cache service only at the next pause or release.
            mediaPlayer.seekTo(ms);
            if (playlist != null) {
                playlist.position = ms;
            }
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The item the player is on; it can differ from the playlist's after a playlist change. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    private void playPendingRequest(Playlist loadedPlaylist) {
        // A loaded playlist whose id differs from the waiting one is ignored, and the request
        // keeps waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
            final int index = pendingTrackIndex;
            // Cleared before play, so a second callback for the same playlist does not start it
            // again.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(loadedPlaylist);
            play(index);
        }
    }

    /**
     * Plays the track at index (the current one when index is invalid). A request for the track
     * the player is already on resumes it when paused and is otherwise ignored.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            // For example, PLAY for index 2 while track 2 is paused resumes it, and while it plays
            // or prepares nothing happens. Once stopped, it restarts from its recorded position.
            if (!isStopped() && playlist.isCurrentIndex(index)
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                if (isPaused()) {
                    resume();
                }
                return;
            }
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null && !playlist.next(Playlist.Trigger.MANUAL)) {
            return;
        }
        playCurrent();
    }

    private void playCurrent() {
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // Releasing first stores the old track's position under the old currentItem, before
        // currentItem changes below.
        releasePlayer(true);
        if (item == null) {
            // An empty playlist ends in Stopped, which is still broadcast.
            setState(State.Stopped);
            return;
        }
        currentItem = item;
        preparedStart = startPosition;
        // startPosition is used once; resetting it lets the following tracks start from their
        // recorded positions.
        startPosition = 0;
        // A startPosition of 0 defers to the position the cache recorded for this uri.
        if (preparedStart == 0 && audioCacheService != null) {
            preparedStart = audioCacheService.getPlaybackPosition(item.uri);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            // The cached copy is used only when the cache lists it and the file is still on disk;
            // otherwise the asset or the uri itself is played.
            if (audioCacheService != null && audioCacheService.isInCache(item.uri)
                    && new File(audioCacheService.getCachePath(item.uri)).exists()) {
                mediaPlayer.setDataSource(audioCacheService.getCachePath(item.uri));
            } else if (item.isAsset()) {
                String path = item.uri;
                // Assets are looked up under the playlist's folder when it has one; for example,
                // folder "music" with uri "a.mp3" opens music/a.mp3.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + item.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource returns, since the player holds
                // its own reference.
                afd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad path ends in Stopped plus an ERROR broadcast, without
            // preparing.
            onPlayerError("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
            return;
        }

        // State, title and track change go out before prepareAsync, so screens can show the new
        // track while it loads.
        setState(State.Preparing);
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        // preparedListener or errorListener carries on from here once the player is ready or has
        // failed.
        mediaPlayer.prepareAsync();
    }

    private void pause() {
        // Reached only while Playing, so the player is held and prepared.
        mediaPlayer.pause();
        recordPosition();
        setState(State.Paused);
    }

    private void resume() {
        // Reached only while Paused, where the prepared player is still held.
        mediaPlayer.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer(true);
        setState(State.Stopped);
    }

    /**
     * Releases the player; with record, a prepared player's position is stored first.
     */
    private void releasePlayer(boolean record) {
        if (mediaPlayer != null) {
            // An unprepared player has no position yet, so the earlier stored position is kept.
            if (record && prepared) {
                recordPosition();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even when no player was held, so prepared is false whenever mediaPlayer is null.
        prepared = false;
    }

    private void recordPosition() {
        // The same value goes to the playlist and, by uri, to the cache, so it survives a playlist
        // change.
        final int position = mediaPlayer.getCurrentPosition();
        if (playlist != null) {
            playlist.position = position;
        }
        if (audioCacheService != null && currentItem != null) {
            audioCacheService.setPlaybackPosition(currentItem.uri, position);
        }
    }

    private void onPlayerError(String message) {
        // The failed player's position is not stored, so the earlier one stays.
        releasePlayer(false);
        // Stopped goes first: the screen clears the title on Stopped and then shows the message.
        setState(State.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Live streams are not seeked. For example, a preparedStart of 45000 starts a file 45
            // s in, but a stream starts live; playlist.position gets 45000 either way.
            if (preparedStart > 0 && !currentItem.type.isLiveStream()) {
                mp.seekTo(preparedStart);
            }
            if (playlist != null) {
                playlist.position = preparedStart;
            }
            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releases without recording, since the stored position is set to 0 just below.
            releasePlayer(false);
            // A finished track starts from the beginning next time.
            if (audioCacheService != null && currentItem != null) {
                audioCacheService.setPlaybackPosition(currentItem.uri, 0);
            }
            if (playlist != null) {
                playlist.position = 0;
            }
            // AUTOMATIC marks the move as the end of a track rather than a user request; a false
            // result stops playback.
            if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
                playCurrent();
            } else {
                setState(State.Stopped);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlayerError("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };
}
