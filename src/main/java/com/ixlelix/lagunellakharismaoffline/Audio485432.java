/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to a bound AudioService by sending it intents with
 * play, pause, stop, previous and next actions. onStart binds AudioService and AudioCacheService
 * and registers local broadcast receivers, and onStop releases them, so service state, position,
 * now-playing text and playlist-manager results update the controls only while the screen is
 * started. Expandable playlists are loaded, expanded and saved as a JSON file through
 * Audio485432_PlaylistManager, while other playlists are built in onCreate from string-array
 * resources. A per-track context menu adds sound setting with permission steps, sharing, track
 * info dialogs and cache actions, and the shuffle and repeat choices persist in shared
 * preferences.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio485432 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Event category passed to Analytics.trackEvent for play and refresh events, and also returned
     * as the activity type for analytics.
     */
    private static final String CATEGORY = "Audio";

    /**
     * Last text put in the track title view by setTrackTitle; saved under "StatusText", and
     * compared with the no_track string to decide whether a stopped state or a stopped now-playing
     * update should blank the title.
     */
    private String statusText;

    /**
     * Index of this class in the activity_000_classes resource array, found in onCreate by
     * matching package-prefixed names; stays -1 when no entry matches. It is passed to
     * ActivityTitles.getTitle to build the fallback share text.
     */
    int parentIndex = -1;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Vertical scroll offset of the track info dialog's ScrollView; read from the view on save,
     * reapplied after the description text is set in onPrepareDialog, and reset to 0 whenever a
     * new track's info is shown.
     */
    int trackInfoScrollY;

    private static boolean initialized = true;
    /**
     * Toolbar color from onToolbarSwatchReady, used as the background of the music controls bar;
     * it keeps its old value when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Sound type awaiting a permission: 1 ringtone, 2 notification, 3 alarm. -1 means nothing is
     * pending. It is always set and cleared together with permissionRequestTrack.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position whose sound will be set once the permissions arrive; -1 when nothing is
     * pending.
     */
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background cache check started each time the cache service connects; cancelled and cleared
     * in onStop so it cannot redraw a stopped screen.
     */
    private TrackSyncTask trackSyncTask;
    /**
     * Texts for the track info dialog (id 2). They are filled before showDialog(2), read by
     * onPrepareDialog and saved in the instance state, so the dialog shows the same text after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * One Toast reused by showToast, so repeated mode messages reuse a single object instead of
     * creating a new one for each message.
     */
    private Toast toast = null;
    /**
     * Color for play, pause, previous, next and the time and title texts; replaced in
     * applyThemeColors by the toolbar theme's text color or by the swatch color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators when they are off; derived from primaryColor in
     * applyThemeColors, while on states use primaryColor itself.
     */
    private int tintColor = 0xdfffffff;
    /**
     * True from playerConnection's onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind again before the connection
     * callback arrives; cleared in onStop together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Flags that decide which sound and share entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; all start true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true the toolbar share item is always shown as an action with an icon; when false it is
     * removed from the menu.
     */
    private boolean showShareMenuItem = true;

    /**
     * Created with the activity and used to post dialog changes from the track info callbacks onto
     * the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * refreshAdapter or the player connection plays it once both the playlist and the service
     * exist, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Kept as fields so updatePlayPauseButtons can flip their visibility, showing only one of the
     * two at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track whose info the progress dialog (id 3) is fetching; saved as a parcelable so a
     * recreated activity shows the dialog again and restarts the fetch.
     */
    AudioItem pendingTrack;

    /**
     * Running track info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PendingTask trackInfoTask;

    /**
     * Uri of the last stream whose metadata fetch reported an error; hasNewHtml returns false for
     * that uri so the next request shows empty metadata without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the PlaylistManager (load, expand, save) rather than
     * being built in place; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshSpinner runs before the refresh menu item exists, so onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;

    // Receiver for broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reachability of the parent screen is delegated to the shared checker with a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Acts on a context-menu choice by its group id, using the item id as the playlist position
     * given in onCreateContextMenu. Every known group returns true even when its conditions fail
     * and nothing happens; an unknown group, or an item id of -1, goes to the superclass. Play
     * choices record one analytics event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Set only by the play paths, so only they record the "Play" analytics event below.
        boolean playRequested = false;

        // onCreateContextMenu only uses valid positions as item ids, so an id of -1 is not one of
        // its entries and is left to the superclass.
        if (menuItem.getItemId() != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // Ringtone
                    if (showRingtoneOption) {
                        // From API 23 on, changing system sounds needs WRITE_SETTINGS;
                        // canWriteSettings is true below that. Without it the user is sent to the
                        // settings screen and the choice resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, menuItem.getItemId());
                        } else {
                            requestWriteSettingsAndSet(1, menuItem.getItemId());
                        }
                    }
                    break;

                case 2: // Notification
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, menuItem.getItemId());
                        } else {
                            requestWriteSettingsAndSet(2, menuItem.getItemId());
                        }
                    }
                    break;

                case 3: // Alarm
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, menuItem.getItemId());
                        } else {
                            requestWriteSettingsAndSet(3, menuItem.getItemId());
                        }
                    }
                    break;

                case 4: // Share
                    if (showShareOption) {
                        // The share text comes from describeTrack; when the track yields nothing,
                        // the listening_to string with this activity's title is used, and the text
                        // is then sent as plain text through ACTION_SEND. A missing item or
                        // playlist only shows a toast.
                        Intent intentShare = null;
                        String trackTitle = "";

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuItem.getItemId());

                            if (item != null) {
                                trackTitle = describeTrack(item);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, parentIndex));
                                }

                                intentShare = new Intent(Intent.ACTION_SEND);
                                intentShare.setType("text/plain");
                                intentShare.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intentShare != null) {
                            startActivity(intentShare);
                        }
                    }
                    break;

                // Remembers the item and opens the progress dialog; onPrepareDialog for id 3 picks
                // up pendingTrack and starts the fetch that later replaces it with the info
                // dialog.
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());

                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play: builds a PLAY intent for AudioService with the track index,
                // playlist id, manager prefix and title, wraps it in a PendingIntent, and hands it
                // to the cache service as the autoplay intent of a download. Live streams and
                // items that cannot be downloaded get nothing.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent, since extras alone do
                            // not make two PendingIntents for the same service and action
                            // distinct.
                            int requestCode = IdGenerator.next();
                            String title = item.title;
                            Intent mediaIntent = new Intent("com.ixlelix.lagunellakharismaoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            mediaIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TRACK_INDEX",
                                    menuItem.getItemId());
                            mediaIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                mediaIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            mediaIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio485432_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                mediaIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TITLE", title);
                            }
                            // A PendingIntent for a PlaylistManager load of this activity's
                            // playlist JSON, carried inside the play intent as an extra.
                            Intent loadIntent = Audio485432_PlaylistManager.createLoadIntent(this,
                                    "Audio485432_playlist.json");
                            mediaIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, mediaIntent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the same request goes out as a DOWNLOAD
                                // intent that starts the service, with AUTOPLAY true and the play
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlelix.lagunellakharismaoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                playRequested = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: queues the uri through the bound service, or starts the service
                // with AUTOPLAY false when it is not bound. Live streams and non-downloadable
                // items are skipped.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.ixlelix.lagunellakharismaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancel needs the bound cache service; only a uri in QUEUED or DOWNLOADING state
                // gets a CANCEL intent to FileDownloader, tagged with the uri, the current time
                // and the cache file name in use.
                case 13: // Cancel Caching
                    if (playlist != null
                            && audioCacheService != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());

                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.State state = audioCacheService.cacheMap.getState(uri);
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                    Intent intent = new Intent("com.ixlelix.lagunellakharismaoffline.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", uri);
                                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFilename);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 14: // Play
                case 15:
                    // Sets the playlist's current index and asks the service to play from the
                    // start; see playTrackAt.
                    playTrackAt(menuItem.getItemId());
                    playRequested = true;
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen
                // position is its current track; startPosition is zeroed and auto resume turned
                // off before the action is sent.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        final boolean isPlaylistAlreadyLoaded =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId());
                        if (isPlaylistAlreadyLoaded) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        final boolean isPlaylistAlreadyLoaded =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId());
                        if (isPlaylistAlreadyLoaded) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart: when the chosen track is the service's current one it is rewound with
                // seekTo(0) and its stored cache position zeroed; for any other track only the
                // stored position for its item key is zeroed, which needs the cache service. The
                // list is redrawn only when a reset happened.
                case 18: // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        final boolean isPlaylistAlreadyLoaded =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId());
                        if (isPlaylistAlreadyLoaded) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemKey(menuItem.getItemId()), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(menuItem.getItemId()), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete from cache goes straight to the bound service, or starts the service with
                // a DELETE intent carrying the uri when it is not bound.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent intent = new Intent("com.ixlelix.lagunellakharismaoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            if (playRequested) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(CATEGORY, "Play", "Audio485432");
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY;
    }

    private Playlist playlist;

    protected RecyclerView recyclerView;

    @Override
    public String[] getParentClassNamesArray() {
        // Same class list that onCreate searches to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS: checks WRITE_EXTERNAL_STORAGE and
     * requests it with the sound type (1 to 3) as the request code, so onRequestPermissionsResult
     * can map the answer back; a rationale dialog comes first when the system asks for one. When
     * the permission is already held, the sound is set at once. The pending pair is cleared on
     * every ending path except while a request is in flight.
     */
    private void setSoundWithPermission(int soundType, int track) {
        // Stored first so the rationale dialog, the permission callback and the granted branch
        // below all read the same pair.
        permissionRequestCode = soundType;
        permissionRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button requests the permission; the negative button and
                // dismissing the dialog both clear the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio485432.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Maps the stored type to a RingtoneManager type; for example a stored 2 becomes
            // TYPE_NOTIFICATION for permissionRequestTrack.
            switch (permissionRequestCode) {
                case 1:
                    setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing maxAgeMillis as
     * its age limit extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.LOAD",
                null, this, Audio485432_PlaylistManager.class);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.FILENAME",
                "Audio485432_playlist.json");
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a live stream's info: clears the pending fetch, then on the handler's thread replaces
     * the progress dialog with the info dialog. With metadata, the stream's song title follows the
     * item title after a blank line, and a block lists online status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year stay blank for
     * streams.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Cleared before posting, so a save that happens before the post runs no longer parcels
        // this track as pending.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The identity check against StreamMetadata.empty() is how callers signal that
                    // no metadata is available; that case shows only the item title and an empty
                    // status block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + separator
                                    + separator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 picks the offline string and any other value the online
                        // string.
                        trackInfoShoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the stream metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // The diagnostic label depends on whether this uri equals lastBadHtml; a
                    // failed fetch sets lastBadHtml before calling here, so it reports "Invalid
                    // 7.html".
                    String event = hasNewHtml(item.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html";
                    Analytics.trackDiagnostic("Audio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and plays its current index
     * from the start (0 with no playlist). Previous and next go to the service only when it holds
     * this playlist; otherwise they just move the local current index and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the intent, so the TRACK_INDEX extra
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int track = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TRACK_INDEX", track);
                    intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(CATEGORY, "Play", "Audio485432");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so a tap in any other mode turns
                // shuffle off.
                final Playlist.PlayMode mode = getPlaylistMode();

                if (mode == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls and list, finds parentIndex, restores the dialog and status state, then
     * either asks the PlaylistManager to load the saved playlist for an expandable playlist or
     * builds the playlist from resource arrays. When the manager is already busy, only the flags
     * and the spinner are restored and the result arrives later as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485432_activity_title);

        // The music controls layout is put into the stub; when inflating yields nothing the stub
        // is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // layoutManager is also used by refreshAdapter to scroll back and by savePosition to read
        // the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A linear search of full class names; for example, with package "a.b" and an array entry
        // "Audio485432", the match compares "a.b.Audio485432" with getClass().getName().
        if (parentIndex == -1) {
            final String[] parents = getResources().
                    getStringArray(R.array.activity_000_classes);
            final String thisClassName = getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            int found = -1;
            for (int i = 0, n = parents.length; i < n; i++) {
                final String className = packagePrefix + parents[i];
                if (thisClassName.equals(className)) {
                    found = i;
                    break;
                }
            }
            parentIndex = found;
        }

        boolean restoringTrackInfo = false;
        // Restores the info dialog state; a parcelled pending track also counts as restoring,
        // which keeps maxAgeMillis at 0 below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status back in the title view before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is off for this screen; only an explicit AutoPlayTrack starts
        // playback.
        autoPlayPending = false;

        // When the manager is not loading, this decides the path now; otherwise the load already
        // running will answer through PlaylistManagerReceiver.
        if (!Audio485432_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 24 hours old. While track info is
                // shown or being restored, 0 is passed instead.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // This is not an expandable playlist, but we need to call refreshAdapter()
                // to set the initial list position.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                // The same id string that expandPlaylist gives its playlist.
                playlistBuilder.id = "Audio485432" + "/" + "playlist_917158_636870_485432";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                // Files, titles, descriptions and types come from the four resource arrays that
                // expandPlaylist also passes to the manager by id.
                playlistBuilder.setTracks(
                        resources.getStringArray(R.array.Audio485432_track_files),
                        resources.getStringArray(R.array.Audio485432_track_titles),
                        resources.getStringArray(R.array.Audio485432_track_descriptions),
                        resources.getStringArray(R.array.Audio485432_track_types));

                playlistBuilder.advance = Playlist.Advance.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, not from any earlier
                // playlist.
                playlistBuilder.playMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();

                playlist = playlistBuilder.build();

                // Creates the adapter, scrolls to the saved position, and plays an AutoPlayTrack
                // if the service is already bound.
                refreshAdapter();

            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the values from the
            // bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; PLAYLIST_EXPANDED or an expanding error
            // hides it.
            if (Audio485432_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; a swatch later may replace them through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info layout and clears showingTrackInfo when closed by OK or by
     * cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
     * onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task exists; removeDialog drops the dialog so
                        // the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as a toolbar action with a share icon when sharing is on,
        // and removed otherwise.
        if (showShareMenuItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for the spinner helpers; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Plays the tapped row and records a play event; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(CATEGORY, "Play", "Audio485432");
    }

    /**
     * Builds the menu for one position, using group ids that onContextItemSelected switches on and
     * the position as every item's id. Nothing is added for an invalid position or a null
     * playlist. Entries depend on the sharing flags, telephony, cache state and whether the
     * service is playing this track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio, or one where no
            // TelephonyManager is returned.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and player items, each where its handler in onContextItemSelected acts.
            boolean cached = audioCacheService != null && item != null && audioCacheService.isInCache(item.uri);
            // Download entries only for downloadable tracks that are not live streams and are not
            // already cached.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream() && !cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Without the cache service, or with no item, the state is NONE and no cancel entry is
            // added.
            CacheItem.State state = audioCacheService != null && item != null
                    ? audioCacheService.getItem(item.uri).state : CacheItem.State.NONE;
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
            }
            // Play is always offered for a valid position.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the service's current track of this same playlist.
            boolean isCurrentInService = audioService != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isCurrentInService) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart appears for the current track, or for any track when both services are
            // bound, because the stored position can then be reset.
            if (isCurrentInService || (audioService != null && audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Cancels a pending fetch and drops references; the service bindings and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy()  {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items count as handled only with a playlist. Shuffle items change the mode but leave
     * handled false, so the superclass also receives them. Share, stop, refresh and go-to-current
     * are always handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Stays null, so mode changes from this menu show no toast, unlike the indicator buttons.
        String notificationText = null;

        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, notificationText);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, notificationText);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, notificationText);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, notificationText);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, notificationText);
                break;

            // Scrolls the list to the current track when its index is valid, otherwise shows a
            // toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshAdapter can scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(CATEGORY, "Refresh", "Audio485432");
                Analytics.trackDiagnostic("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                // Share text in order of preference: the service's now-playing text plus the
                // item's shareable uri while the service is prepared, then the local current item
                // through describeTrack, then listening_to with this activity's title. For
                // example, now-playing "Song A" and shareable uri "u" give listening_to("Song A")
                // followed by " u".
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isUriShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += nowPlayingItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackTitle = describeTrack(currentItem);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, parentIndex));
                }

                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intentShare);
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent only with a bound service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved at every pause so refreshAdapter can restore it.
        savePosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, fills the title (or track_has_no_title) and, for artist, album, year,
        // stream status and description, shows the heading, line and text only when that text is
        // non-empty and hides all three otherwise. For dialog 3, starts the fetch for
        // pendingTrack, or closes the dialog when there is none.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skipped when showingTrackInfo was cleared, for example after the dialog was
            // dismissed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the view has laid out the new description text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Read into a final local so the callbacks keep the track even if pendingTrack is
            // cleared meanwhile.
            final AudioItem track = pendingTrack;

            if (track != null) {
                // Live streams: a uri that failed last time skips the fetch and shows empty
                // metadata at once; otherwise the stream is fetched, and an error records the uri
                // in lastBadHtml and shows empty metadata.
                if (track.type.isLiveStream()) {
                    if (!hasNewHtml(track.uri)) {
                        showTrackInfo(track, StreamMetadata.empty());
                    } else {
                        pendingTrack = track;
                        AudioInfoFetchTask.OnDownloadListener listener
                                = new AudioInfoFetchTask.OnDownloadListener() {
                            @Override
                            public void onDownloadComplete(String mediaUrl, StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }

                            @Override
                            public void onError(String mediaUrl) {
                                lastBadHtml = mediaUrl;
                                showTrackInfo(track, StreamMetadata.empty());
                            }
                        };
                        AudioInfoFetchTask fetchTask = new AudioInfoFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{track.uri});
                    }
                } else {
                    // Other tracks: the listener fills artist, album and year on the handler's
                    // thread and swaps the progress dialog for the info dialog; an error only
                    // closes the progress dialog.
                    pendingTrack = track;
                    AssetInfoTask.OnDownloadListener listener = new AssetInfoTask.OnDownloadListener() {
                        @Override
                        public void onDownloadComplete(String mediaUrl, final String artist,
                                                       final String album, final String year) {
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String mediaUrl) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder when it is set; for example folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = track.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Other tracks are read by FileInfoTask from their uri.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track the progress dialog is closed and a diagnostic event
                // recorded.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackDiagnostic("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat radio items are checked to match the
        // saved modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(
                        getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeat = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes in setSoundWithPermission; a
        // grant sets that sound for permissionRequestTrack, while a denial or an empty result does
        // nothing.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setRingtoneForItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including ones passed to the superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only: an EXPANDED status starts a new expansion, and a SAVED
        // status reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio485432_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        // A pending track is saved so the recreated activity reopens the progress dialog and
        // fetches again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the field's last value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, registers the three local receivers, then redraws the
     * controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings are requested together, guarded by the player flags, so a second onStart
        // before onStop does not bind again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.ixlelix.lagunellakharismaoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.ixlelix.lagunellakharismaoffline.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlelix.lagunellakharismaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service reference is currently held; the connection
        // callback redraws them once the service is bound.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, unregisters the receivers, drops cached views and hides
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio485432_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (trackSyncTask != null) {
            trackSyncTask.cancel(true);
            trackSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so setTrackTitle and refreshPlaybackUi look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int primaryColor) {
        // -1 means the swatch gave no action bar color, so the controls background is left as it
        // was.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout llayout = findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlelix.lagunellakharismaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlelix.lagunellakharismaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver for broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // These notifications are related to a different playlist. We will ignore them
                return;
            }

            if ("com.ixlelix.lagunellakharismaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // Set the UI state
                String stateName = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.STATE");
                intent.getIntExtra("com.ixlelix.lagunellakharismaoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing reads the duration and position from the service again and
                        // restarts the one-second progress updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the current time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        // Stopped resets the seek bar, shows play and blanks the title unless it
                        // already reads no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Redrawing the list updates the state each row shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlelix.lagunellakharismaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped when the seek bar has not been looked up yet; refreshPlaybackUi sets it.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.ixlelix.lagunellakharismaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.ixlelix.lagunellakharismaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, a status other than
                // no_track is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlelix.lagunellakharismaoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlelix.lagunellakharismaoffline.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlelix.lagunellakharismaoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that isSameAs the old local playlist.
                boolean serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are read before the swap and written onto the loaded playlist,
                // so preferences win over the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayMode shuffle = getPlaylistMode();
                Playlist newPlaylist
                        = Audio485432_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playMode = shuffle;

                    replacePlayListInService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again, which also makes it the manager's
                    // current playlist.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service playing this playlist gets its blinking time back.
                    if (audioService != null
                            && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, build it again
                expandPlaylist();
            } else if ("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save here, since expandPlaylist already asked
                // the manager to save after expanding.
                boolean serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayMode shuffle = getPlaylistMode();
                Playlist newPlaylist
                        = Audio485432_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playMode = shuffle;

                    replacePlayListInService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra(
                        "com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a name that is not one of its constants.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // An expanding error hides the spinner and then falls into the shared
                        // break; saving and loading errors change nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with the player's state. It returns whether anything changed, and onPostExecute redraws
     * the list on the UI thread unless cancelled. The activity field must be set before execute.
     */
    final class TrackSyncTask extends AsyncTask {
        Audio485432 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshUi = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Storage counts as available when mounted read-write or read-only; otherwise
                // every cached file counts as missing.
                final String storageState = Environment.getExternalStorageState();
                final boolean isStorageAvailable
                        = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once per pass; it decides whether QUEUED items are enqueued again.
                final boolean isNetworkAvailable = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Player state is synced only when the service holds this playlist; otherwise
                    // AudioItem.empty() is compared, and no item is marked playing.
                    final boolean isServicePlaylist
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem nowPlayingItem;
                    if (isServicePlaylist) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }

                    // The loop stops early when the task is cancelled.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Uris are compared after normalizeUri and ignoring case, so two spellings
                        // of the same address match.
                        final boolean isSameUri = nowPlayingItem != null
                                && item.uri != null
                                && nowPlayingItem.uri != null
                                && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                AudioItem.normalizeUri(nowPlayingItem.uri));
                        if (activity.audioCacheService.containsItem(item.uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(item.uri);
                            if (cacheItem.cached) {
                                // Ensure that the cache file still exists
                                if (!(isStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                    // A cached entry whose file is gone is marked uncached.
                                    activity.audioCacheService.setCached(item.uri, false);
                                    refreshUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // Ensure that the cache file still exists
                                if (isStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                    // A DOWNLOADED entry not yet marked cached is marked cached
                                    // when its file exists and reset to NONE otherwise; the list
                                    // is redrawn either way.
                                    activity.audioCacheService.setCached(item.uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(item.uri, CacheItem.State.NONE);
                                }
                                refreshUi = true;
                            }
                            CacheItem.State state = cacheItem.state;

                            // QUEUED items are enqueued again when NetworkPolicy allows downloads,
                            // except live streams and items that cannot be downloaded.
                            if (isNetworkAvailable && state == CacheItem.State.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                    && (!isServicePlaylist || !isSameUri)) {
                                // The service is no longer playing this item.
                                activity.audioCacheService.setItemState(item.uri, CacheItem.State.STOPPED);
                                // An item still marked PLAYING or STREAMING that the service is
                                // not playing is set to STOPPED.
                                refreshUi = true;
                            }
                        }

                        // The service's current item becomes STREAMING or PLAYING while playing,
                        // and PAUSED while paused.
                        if (isServicePlaylist && isSameUri) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(item.uri, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(item.uri, CacheItem.State.PLAYING);
                                }
                                refreshUi = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(item.uri, CacheItem.State.PAUSED);
                                refreshUi = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        if (activity.audioCacheService.containsItem(item.uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(item.uri);
                            if (cacheItem.cached) {
                                // Ensure that the cache file still exists
                                if (!(isStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setCached(item.uri, false);
                                    refreshUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // Ensure that the cache file still exists
                                if (isStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setCached(item.uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(item.uri, CacheItem.State.NONE);
                                }
                                refreshUi = true;
                            }
                        }
                    }
                }
            }

            return refreshUi;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean refreshUi = ((Boolean) result).booleanValue();

            if (!isCancelled() && refreshUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands newList to the service while keeping its place. When the local playlist differs from
     * the service's in any compared field and the service's list isSameAs newList, the service's
     * current track is looked up in newList, first by equals and then by uri ignoring case, and
     * made newList's current index. The player state is copied over. If the service holds a
     * different playlist, nothing changes.
     */
    void replacePlayListInService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.syncState();
                boolean playlistEquals = true;
                // The same object counts as equal without comparing fields.
                if (playlist != oldList) {
                    if (playlist instanceof Playlist) {
                        if (!EqualsUtil.equal(oldList.activityClassName, playlist.activityClassName)
                                || !EqualsUtil.equal(oldList.id, playlist.id)
                                || !EqualsUtil.equal(oldList.sourceType, playlist.sourceType)
                                || !EqualsUtil.equal(oldList.folder, playlist.folder)
                                || !EqualsUtil.equal(oldList.playMode, playlist.playMode)
                                || !EqualsUtil.equal(oldList.advance, playlist.advance)
                                || !EqualsUtil.equal(oldList.repeatMode, playlist.repeatMode)
                                || !EqualsUtil.equal(oldList.playerType, playlist.playerType)
                                || !EqualsUtil.equal(oldList.items, playlist.items)
                                || !EqualsUtil.equal(oldList.shuffleOrder, playlist.shuffleOrder)
                                || oldList.getCurrentIndex() != playlist.getCurrentIndex()) {
                            playlistEquals = false;
                        }
                    } else {
                        playlistEquals = false;
                    }
                }
                if (!playlistEquals) {
                    if (!oldList.isSameAs(newList)) {
                        // The service is playing some other playlist, so it keeps its own.
                        return;
                    }
                    // The service's current index is kept when the item at that index is the
                    // service's current track; for example, when index 3 no longer holds the
                    // playing track but uri "x" sits at index 5 of newList, newList's current
                    // index becomes 5.
                    int newIndex = oldList.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.isSameTrack(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (newItem != null) {
                            if (newList.items != null) {
                                for (int i = 0, n = newList.items.size(); i < n; i++) {
                                    if (newItem.equals(newList.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                String uri = newItem.uri;
                                if (newList.items != null && uri != null) {
                                    for (int i = 0, n = newList.items.size(); i < n; i++) {
                                        AudioItem trackItem = newList.items.get(i);
                                        if (uri.equalsIgnoreCase(trackItem.uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves newList's current index as it was.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // newList carries the service's player state, so the list shows the same state
                // after the swap.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist built without tracks, carrying this activity's id and saved
     * modes, as its current playlist, then asks it to build the tracks from the four resource
     * arrays and save them to the JSON file. The spinner shows until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio485432_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio485432"
                + "/" + "playlist_917158_636870_485432";
        playlistBuilder.advance = Playlist.Advance.AUTOMATIC;
        playlistBuilder.playMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        Playlist partialPlaylist = playlistBuilder.build();
        Audio485432_PlaylistManager.setCurrentPlaylist(partialPlaylist);

        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485432_track_files);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485432_track_titles);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485432_track_descriptions);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485432_track_types);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.FILENAME",
                "Audio485432_playlist.json");
        // Tell PlaylistManager service to save the playlist after it has been expanded.
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later passes it the current playlist, scrolls to
     * the saved list position, then handles autoplay. An AutoPlayTrack index plays when the
     * service is stopped, or is paused on another playlist, and is then cleared; autoPlayPending
     * does the same with track 0. Without a bound service, autoplay waits for playerConnection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            // Nothing happens before onCreate has found the list.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences; listIndex is written by savePosition and defaults to 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isPlaylistAlreadyLoaded;
            if (autoPlayTrack >= 0) {
                isPlaylistAlreadyLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !isPlaylistAlreadyLoaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing further to do when neither an AutoPlayTrack nor a pending autoplay is
                // set.
                if (!autoPlayPending) {
                    return;
                }
                isPlaylistAlreadyLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !isPlaylistAlreadyLoaded)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getPrefs() {
        // A named preference file holding PLAYLIST_MODE and REPEAT_MODE, read by getPlaylistMode
        // and getRepeatMode and written by the mode setters.
        return getSharedPreferences("com.ixlelix.lagunellakharismaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in startProgressWhenReady so onCreateOptionsMenu can start it.
     */
    private void showRefreshSpinner() {

        // Show the progress spinner in the action bar/toolbar

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view and cancels any spinner request still waiting for
     * the menu.
     */
    private void hideRefreshSpinner() {

        // Dismiss the progress spinner in the action bar/toolbar

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's player state and current track in activity-private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the current list position

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // continues pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this one; most controls and broadcasts act only in that case.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate WRITE_SETTINGS grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Last step of setting a sound: needs mounted external storage, a playlist, a valid position
     * and a track that is not a live stream, and a phone-capable device for ringtones. It then
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each failing check shows a toast instead.
     */
    private void setRingtoneForItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // For example TYPE_NOTIFICATION is always allowed, while TYPE_RINGTONE
                        // needs hasTelephony.
                        boolean isAllowed
                                = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;
                        if (isAllowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ixlelix.lagunellakharismaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step when WRITE_SETTINGS is missing: stores the pending pair and, on OK, opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * handles. Any other choice or a dismissal clears the pair.
     */
    private void requestWriteSettingsAndSet(final int soundType, final int position) {
        permissionRequestCode = soundType;
        permissionRequestTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlelix.lagunellakharismaoffline"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted WRITE_SETTINGS moves a pending request on
        // to the storage-permission step; otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel both go to onClickListener, which tells them apart by the which argument;
     * dismissing the dialog goes to onCancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A themePrimaryColor of -1 takes the text color of the toolbar theme, when one is set, and
     * any other value is used as is. tintColor is the theme's secondary text color derived from
     * primaryColor, or primaryColor itself without a toolbar theme. The colors are then applied to
     * the player controls and time texts.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, themeId));
            }
        } else {
            primaryColor = themePrimaryColor;
        }
        tintColor = primaryColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.resolveTheme(this, themeId), primaryColor);
        }

        ImageView iview = findViewById(R.id.play);
        if (iview != null) {
            iview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iview = findViewById(R.id.pause);
        if (iview != null) {
            iview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview = findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(primaryColor);
        }
        tview = findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(primaryColor);
        }

        iview = findViewById(R.id.prev);
        if (iview != null) {
            iview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iview = findViewById(R.id.next);
        if (iview != null) {
            iview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iview = findViewById(R.id.indicator_shuffle);
        if (iview != null) {
            iview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iview = findViewById(R.id.indicator_repeat);
        if (iview != null) {
            iview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tview = findViewById(R.id.time_total);
        if (tview != null) {
            tview.setTextColor(primaryColor);
        }
    }

    private boolean hasNewHtml(String mediaUri) {
        // False for a null uri and for the uri whose fetch last failed.
        return mediaUri != null && !mediaUri.equals(lastBadHtml);
    }

    // Checks that a cached file is still on storage
    private boolean cacheFileExists(String filename) {
        // Needs the cache service for the path and a non-empty file name; otherwise the file
        // counts as missing.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Reads REPEAT_MODE from getPrefs with OFF when unset; the later fallbacks supply a value only
     * when no preferences object is returned. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void stopBlink() {
        // Removes the pending blink tick and leaves the time visible, so a stopped blink never
        // leaves the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        // Schedules the first tick after the timer's interval, only if it is not already running.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Applies a mode to the local playlist, reshuffling it when turned on, and to the service's
     * playlist when one exists. On shuffle, the service copies the local shuffle order when the
     * sizes fit and otherwise shuffles itself. The mode is saved as PLAYLIST_MODE and a non-empty
     * text is shown as a toast.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String notificationText) {
        if (playlist != null) {
            playlist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        final boolean isServicePlaylist = servicePlaylist != null;
        if (isServicePlaylist) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                boolean playlistInitialized = false;
                // For example, a local order of 10 entries copies into a service list of 10 items
                // or of none; with a service list of 12 items the service shuffles its own order.
                if (playlist != null && playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    playlistInitialized = true;
                }
                if (!playlistInitialized) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * SEQUENTIAL gets the plain icon in the off tint and SHUFFLE keeps the current icon in the
     * primary color.
     */
    private void updateShuffleIcon(Playlist.PlayMode shuffleMode) {
        ImageButton iview
                = findViewById(R.id.indicator_shuffle);
        if (iview != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads PLAYLIST_MODE from getPrefs with SEQUENTIAL when unset; the later fallbacks apply only
     * when no preferences object is returned, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlayMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator, saves
     * REPEAT_MODE and shows a non-empty text as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the repeat icon in the off tint, ONE_TRACK the repeat-one icon in the primary
        // color, and ALL_TRACKS the repeat icon in the primary color.
        final ImageView iview
                = findViewById(R.id.indicator_repeat);
        if (iview != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iview.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Builds the "listening to" text for sharing a track

    private String describeTrack(AudioItem item) {
        // The title is followed by artist, album and year in parentheses, leaving out empty parts;
        // for example title "T", artist "A" and year "1999" give "T (A, 1999)". A shareable uri is
        // appended after a space, a track without a title falls back to its uri, and a non-empty
        // result is wrapped in listening_to.
        String msg = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean isArtistSet = artist != null && artist.length() > 0;
                boolean isAlbumSet = album != null && album.length() > 0;
                boolean isYearSet = year != null && year.length() > 0;
                if (isArtistSet || isAlbumSet || isYearSet) {
                    String details = title + " (";
                    if (isArtistSet) {
                        details += artist;
                        if (isAlbumSet) {
                            details += ", " + album;
                        }
                        if (isYearSet) {
                            details += ", " + year;
                        }
                    } else if (isAlbumSet) {
                        details += album;
                        if (isYearSet) {
                            details += ", " + year;
                        }
                    } else if (isYearSet) {
                        details += year;
                    }
                    title = details + ")";
                }
                msg = title;
                if (item.isUriShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
    }

    /**
     * Sets the local current index, looks the item up through the adapter's playlist, hands this
     * playlist to the service and sends a play intent with the track index from the start. Nothing
     * is sent when the item or the service is missing.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(track) : null)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.TRACK_INDEX", track);
            startService(intent);

            // Dropped so the title view is looked up again on the next update.
            trackTitleView = null;
            // Binding with the play intent when unbound lets the connection callback draw the
            // controls; otherwise they are redrawn at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the view is missing, so it can be saved and restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void savePlaylist() {
        // Makes this playlist the manager's current one and asks it to save it to the JSON file;
        // the manager answers with PLAYLIST_SAVED or an error broadcast.
        Intent intent = new Intent("com.ixlelix.lagunellakharismaoffline.Audio485432.PlaylistManager.action.SAVE",
                null, this, Audio485432_PlaylistManager.class);
        intent.putExtra("com.ixlelix.lagunellakharismaoffline.PlaylistManager.extra.FILENAME",
                "Audio485432_playlist.json");

        Audio485432_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device where no TelephonyManager is returned also counts as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Redraws the controls from the service. While the service holds this playlist, the seek bar
     * is enabled, sized to the duration, placed at the position and wired to seek on user drags,
     * and the progress updater runs while playing. Otherwise everything shows the idle state with
     * no_track and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing else is updated.
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no status is showing yet, so an error or other
                // status set by the receivers is kept.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getPosition();
                // A position or duration of -1 shows as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; progressUpdater repeats itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // While the track is not prepared the bar stays at zero.
                seekBar.setProgress(0);
            }

            // The service is playing our playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags seek; programmatic progress updates from the service do not.
                    if (fromUser) {
                        // The user dragged the seek bar.
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and the service holds this playlist; play
        // shows in every other case.
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        String title;
        // Display name for a RingtoneManager type, used in toasts; any other type throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return title;
    }

    /**
     * On connect, stores the service, redraws the controls and blinks the time for a paused
     * playlist. It then either adopts the service's playlist when it isSameAs ours, or gives the
     * service ours when the service has none or an empty one, and finally runs any deferred
     * autoplay and updates the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // Now that the service has been bound, hand it our playlist if needed.

            if (playlist != null
                    && audioService != null) {
                // A service playlist that isSameAs ours replaces the local object, so both share
                // the current index and state, and the adapter gets it too; a different non-empty
                // playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An autoplay that waited for the service runs now and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

/* AudioCacheService components */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null
                                || audioCacheService.currentFilename.length() <= 0) {
                            // With no current file name, the service switches files directly.
                            audioCacheService.selectCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCacheMap(audioCacheService.currentFilename,
                                    audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFilename);
                            audioCacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.selectCache("audio_cache.dat", false);
                }
            }

            // The per-activity cache file name for this screen.
            String activityCacheFilename = "Audio485432_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isLoaded(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFilename)) {

                // Merge this cache file into the current cache, and then delete it.

                Intent intent
                        = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.ixlelix.lagunellakharismaoffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A new task runs at every connection; onStop cancels it.
            trackSyncTask = new TrackSyncTask();
            trackSyncTask.activity = Audio485432.this;
            trackSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared here; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheTask = null;
        }
    };

    private BlinkTimer blinkTimer
            = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible; it does nothing
            // until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Views looked up lazily by the setters and cleared in onStop so they are looked up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Runs in UI thread
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the service or the seek bar is gone, and schedules itself again every
            // 1000 ms only while the service is playing.
            if (audioService == null
                    || seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True after onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until playerConnection connects, and cleared again in onDestroy.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; many menu and cache paths fall back to service intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item when the menu keeps it, used to show and hide the spinner; null
     * otherwise.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;
    /**
     * True while the info dialog is open or being restored; cleared when it is closed by OK or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * Asks refreshAdapter or the player connection to start track 0; onCreate sets it false.
     */
    private boolean autoPlayPending;


}
