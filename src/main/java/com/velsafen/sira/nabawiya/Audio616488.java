/*
 * Runs a playlist screen for audio tracks. It builds the playlist from bundled string arrays, or
 * gets it from a playlist manager service, and shows it in a RecyclerView. Playback and caching
 * run in two bound services that it drives with intents and direct calls. onStart binds both
 * services and registers three local broadcast receivers; onStop saves an expandable playlist,
 * cancels the cache sync task, unbinds and unregisters, so every service-facing path must tolerate
 * audioService or audioCacheService being null. Playlists from the manager arrive through its
 * static current-playlist holder after a broadcast, and syncServicePlaylist, refreshAdapter and
 * updatePlaybackUi then bring the service and the controls in line. Shuffle and repeat modes are
 * stored in shared preferences and read before the playlist's or the service's own modes.
 */
package com.velsafen.sira.nabawiya;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio616488 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Playlist file name that load, save and expand requests pass to the playlist manager; it is
     * also used to build the load intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio616488_playlist.json";
    /**
     * Shared cache file that the cache service is switched to once bound; a cache it was already
     * using under another name is saved under that name first.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Per-activity cache file. When the cache service reports it as found and is not already using
     * it, AudioCacheLoader is asked to merge it into the shared cache and delete it.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "Audio616488_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed in one
     * place but not the other silently loses that piece of state.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCR_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Menu group ids handled by onContextItemSelected; the switch there selects on group id, so
     * these values must stay distinct from each other and from the ids below.
     */
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PLAY_CACHED = 11;
    private static final int LISTEN_CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int LISTEN_CONTEXT_MENU_ITEM_CANCEL = 13;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PLAY_STREAMING = 14;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PLAY_DOWNLOAD = 15;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_STOP = 17;
    private static final int LISTEN_CONTEXT_MENU_ITEM_RESET = 18;
    private static final int PLAYLIST_CONTEXT_MENU_ITEM_DELETE_CACHE = 19;
    /**
     * Group ids for the track info, sound and share entries that onAdapterCreateContextMenu adds;
     * the item id of each of these entries carries the playlist position.
     */
    private static final int RingtoneMenuId = 1;
    private static final int NotificationMenuId = 2;
    private static final int AlarmMenuId = 3;
    private static final int ShareMenuId = 4;
    private static final int TrackInfoMenuId = 6;
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; any other id goes to the
     * superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String STATE_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STARTPROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEEDREFRESH_KEY = "NeedRefreshAction";
    /**
     * Permission request codes that also name the sound type, so onRequestPermissionsResult maps
     * 1, 2 and 3 to ringtone, notification and alarm without extra state.
     */
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_NOTIF = 2;
    private static final int STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable delegates its check to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Theme stuff
    private int toolbarColor;
    /**
     * Last text put into the track title. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy. Taps, menu picks and
     * broadcasts can arrive before binding, so each use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from bindService's return value in onStart and set again on connection; onStop unbinds
     * the cache connection only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    //Track Info
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream that gave no usable Shoutcast info. hasNewHtml returns false for
     * it, so a second request shows empty info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager through load, expand and save
     * requests rather than from the bundled arrays; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress on the new item.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshPending;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTaskHolder cacheTaskHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read only for the fallback share title from NowPlayingUtils; -1 means unset, and onCreate
     * replaces it with the default index.
     */
    int currentTrackIndex = -1;
    /**
     * -1 means nothing is pending. It is always set together with pendingRingtonePosition.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position whose sound is waiting on a permission; onRequestPermissionsResult and
     * onActivityResult read it back.
     */
    private int pendingRingtonePosition = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors in onCreate and again when the toolbar swatch is ready; the
     * shuffle and repeat icons use primaryColor for an active mode and accentColor for an inactive
     * one.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested stops onStart from binding twice while a bind is still in flight. onStop
     * unbinds when either flag is set, so a request that never connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // which context menu items are offered
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // should we remove the share icon from the toolbar?
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blink tick: the tick shows the time view when this is true and hides it when
     * false.
     */
    private boolean titleVisible = false;
    private final Handler handler = new Handler(); // for running UI code from other threads
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The service connection
     * or refreshAdapter uses it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the service's copy of the playlist when it matches ours, or gives the service our
     * playlist when it has none, then carries out a pending auto-play or refresh start.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Reads the service out of the local binder's reference; the checks below still allow
            // audioService to be null afterwards.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused session of this playlist brings back the blinking time display after
            // reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist, switch to the service's object so index and state
                    // changes made by the service show in the list directly.
                    if (playlist.matches(servicePlaylist)) {
                        // use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service's playlist is null or empty, so it is given ours, with retries
                    // and resume position reset.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePosition(false);
                }
                // Auto-play takes precedence over the refresh start at track 0. Both flags are
                // cleared after use, so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Icons are redrawn even without a playlist, since the modes come from preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file, queues a merge of this activity's own
     * cache file, and starts a CacheSyncTask to reconcile the list's cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (CACHE_FILENAME.length() > 0) {
                if (audioCacheService.cache != null) {
                    // Three cases reach this point: a cache under another name is saved and then
                    // switched, a cache with a null or empty name is switched with true, and no
                    // cache at all is switched with false.
                    if (!CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null
                                || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache(CACHE_FILENAME, true);
                        } else {
                            // keep the previous cache before switching to the shared one
                            AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(CACHE_FILENAME, false);
                }
            }
            // Runs only when the cache service does not report the per-activity file as not found
            // and is not already using it.
            if (ACTIVITY_CACHE_FILENAME.length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, ACTIVITY_CACHE_FILENAME)
                    && !ACTIVITY_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                // merge this activity's own cache file into the shared cache
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.velsafen.sira.nabawiya.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
                intent.putExtra("com.velsafen.sira.nabawiya.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The task reads the activity's fields directly, so it is handed this activity before
            // it starts; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616488.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTaskHolder = null;
        }
    };

    // blinks the current time while playback is paused
    private DelayedRunnableHandler hideTitleHandler = new DelayedRunnableHandler(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Each run applies the current flag and then inverts it, so successive
                        // runs alternate between visible and invisible.
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so the polling ends by itself when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentMs = audioService.getCurrentPosition();
                // -1 from the service means no known position; the clock then shows 0:00.
                if (currentMs != -1) {
                    seekBar.setProgress(currentMs);
                    setCurrentTimeText(TimeFormatter.format(currentMs));
                } else {
                    seekBar.setProgress(currentMs);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onAdapterClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onAdapterCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TrackInfoMenuId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item at a valid index gets a generic header and the remaining entries,
                // but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        } else {
            return;
        }

        // The ringtone entry also requires isPhoneDevice; the other entries depend only on their
        // flags.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(RingtoneMenuId, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NotificationMenuId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(AlarmMenuId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(ShareMenuId, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is remembered and the progress dialog is shown, and onPrepareDialog
        // for that dialog starts the fetch.
        if (groupId == TrackInfoMenuId) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            case RingtoneMenuId:
                // Each sound action needs write-settings access first. With it, the storage
                // permission check runs at once; without it, the user is offered the system
                // settings screen and onActivityResult resumes the flow.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(STORAGE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
                    }
                }
                break;

            case NotificationMenuId:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(STORAGE_PERMISSION_NOTIF, position);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIF, position);
                    }
                }
                break;

            case AlarmMenuId:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(STORAGE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
                    }
                }
                break;

            case ShareMenuId: {
                if (shareMenuEnabled) {
                    int msgid;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text is the formatted line for the long-pressed item, not for
                            // the track the service is playing.
                            String bodyText = buildNowPlayingText(audioItem);
                            if (bodyText.length() == 0) {
                                bodyText = getString(R.string.listening_to,
                                        NowPlayingUtils.getTitle(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                        } else {
                            msgid = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msgid = R.string.error_no_playlist;
                        Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: a PendingIntent for the service's PLAY action is built with the
            // track index, playlist id, manager prefix, title and a PendingIntent that loads the
            // playlist file, and it is handed to the download so playback can start once the file
            // is in.
            case PLAYLIST_CONTEXT_MENU_ITEM_PLAY_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents from
                        // matching each other or earlier ones; with flags 0 a match would hand
                        // back the earlier intent with its old extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // play the item once it has been downloaded
                        Intent playIntent = new Intent("com.velsafen.sira.nabawiya.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velsafen.sira.nabawiya.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velsafen.sira.nabawiya.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velsafen.sira.nabawiya.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // pass the playlist prefix
                        playIntent.putExtra("com.velsafen.sira.nabawiya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616488_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.velsafen.sira.nabawiya.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent = Audio616488_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.velsafen.sira.nabawiya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playServicePendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playServicePendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the PendingIntent as its
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playServicePendingIntent);
                            } else {
                                intent = new Intent("com.velsafen.sira.nabawiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY", true);
                                // pass play intent
                                intent.putExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY_INTENT",
                                        playServicePendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Both play actions take the same path through playTrackAt.
            case PLAYLIST_CONTEXT_MENU_ITEM_PLAY_STREAMING:
            case PLAYLIST_CONTEXT_MENU_ITEM_PLAY_DOWNLOAD: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Deletes the cached copy of the item, directly when the cache service is bound and by
            // a DELETE intent otherwise.
            case PLAYLIST_CONTEXT_MENU_ITEM_DELETE_CACHE: {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.velsafen.sira.nabawiya.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay; live streams and items that are not downloadable
            // are skipped.
            case LISTEN_CONTEXT_MENU_ITEM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Cache this item
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        } else {
                            intent = new Intent("com.velsafen.sira.nabawiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velsafen.sira.nabawiya.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service because it reads the download status from the
            // service's cache. Only QUEUED or DOWNLOADING items are cancelled, through
            // FileDownloader with a timestamp and the cache file name.
            case LISTEN_CONTEXT_MENU_ITEM_CANCEL: {
                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        String itemUri = audioItem.uri;

                        if (audioCacheService.cache != null && itemUri != null && itemUri.length() > 0) {
                            // only queued or running downloads can be cancelled
                            CacheItem.Status downloadStatus = audioCacheService.cache.getStatus(itemUri);
                            boolean cancel = (downloadStatus == CacheItem.Status.QUEUED
                                    || downloadStatus == CacheItem.Status.DOWNLOADING);
                            if (cancel) {
                                intent = new Intent("com.velsafen.sira.nabawiya.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", itemUri);
                                intent.putExtra("com.velsafen.sira.nabawiya.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.velsafen.sira.nabawiya.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Pause and stop act only when the service is on this playlist and the position is its
            // current index; any other position is ignored, yet the pick still counts as handled.
            case PLAYLIST_CONTEXT_MENU_ITEM_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumePosition(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case PLAYLIST_CONTEXT_MENU_ITEM_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumePosition(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Reset rewinds the playing track in the service and stores position 0 in the cache.
            // For any other track only the cached position is reset, which needs the cache
            // service.
            case LISTEN_CONTEXT_MENU_ITEM_RESET: {
                boolean doReset = false;
                if (audioService != null && playlist != null) {
                    // is the service playing this item of the current playlist?
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        }
                        doReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        doReset = true;
                    }
                    if (doReset) {
                        // update the playlist view so that we will see the progress
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616488_activity_title);

        // update the toolbar to include music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // The inflated controls are looked up by id below; if inflation gives no view, the
            // stub is hidden.
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        // The layout must contain this recycler view; later code calls its methods without null
        // checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not chosen yet; a value already in the field is left alone.
        if (currentTrackIndex == -1) {
            currentTrackIndex = NowPlayingUtils.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means a track info fetch
        // was running, which also sets the playlist max age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCR_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(STARTPROGRESS_KEY);
            refreshPending = savedInstanceState.getBoolean(Audio616488.NEEDREFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to -1, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;

        // While the manager is already loading, this instance waits for its broadcast instead of
        // starting a second load.
        if (!Audio616488_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshPending = true;
                // check for a newer playlist, unless we're showing track info
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // The max age is 0 while track info is showing or being fetched; otherwise it is
                // a day.
                loadPlaylist(maxAge);
            } else {
                // build the playlist from the bundled track arrays
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio616488/playlist_2";
                playlistBuilder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio616488_track_files);
                String[] titles = resources.getStringArray(R.array.Audio616488_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio616488_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio616488_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.Builder.State.LOADING;
                readTracks:
                {
                    // All four arrays must be present and of equal length. For example, three
                    // files with two titles skip the loop and give a LOADED playlist whose items
                    // are null.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        playlistBuilder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            // A cancelled build breaks out of the labelled block, which skips the
                            // timestamp and the LOADED state.
                            if (playlistBuilder.state == Playlist.Builder.State.CANCELLED) {
                                break readTracks;
                            }
                            String file = files[i];
                            // Each type string must be the exact name of an AudioItem.Type
                            // constant; Enum.valueOf throws IllegalArgumentException for any other
                            // string.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.Builder.State.LOADED;
                }
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The id is this activity's class name, the same value expandPlaylist gives the
                // playlist it builds.
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the flags it
            // restored above.
            if (savedInstanceState == null) {
                // PlaylistManager will load or expand the playlist
                refreshPending = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion that is already running shows refresh progress straight away.
            if (Audio616488_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch, forgets the item and removes the dialog, so
                // the next request creates a fresh one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo so state saving no
                                // longer treats the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String bodyText = "";
                // Share prefers the prepared service's now-playing text plus the uri of a remote
                // item. Without a prepared service it uses the playlist's current item, and with
                // nothing at all the default title.
                if (audioService != null && audioService.isPrepared()) {
                    // get name of media currently playing
                    String s = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        bodyText = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (bodyText.length() > 0) {
                            bodyText += " ";
                        }
                        bodyText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    bodyText = buildNowPlayingText(audioItem);
                }
                if (bodyText.length() == 0) {
                    bodyText = getString(R.string.listening_to, NowPlayingUtils.getTitle(this, currentTrackIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(intent);
                break;
            case R.id.refresh: {
                // download new playlist if needed
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616488_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int itemId = v.getId();
        Intent intent;
        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.velsafen.sira.nabawiya.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velsafen.sira.nabawiya.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without the service on this playlist, only the highlighted track moves; the list
                // is redrawn to show it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String msg;
            Playlist.ShuffleMode newShuffleMode;
            // Shuffle toggles between the two modes, and the toast text describes the new mode.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                msg = getString(R.string.audio_shuffle_is_on);
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                msg = getString(R.string.audio_shuffle_is_off);
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(newShuffleMode, msg);
        } else if (itemId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String msg;
            // Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String info = trackInfoTitle;
                        // A missing title shows a placeholder. The remaining rows instead hide
                        // their heading, divider and text when their field is null or empty.
                        if (info == null || info.length() <= 0) {
                            info = getString(R.string.track_has_no_title);
                        }
                        textView.setText(info);
                    }
                    // Artist, album, year, Shoutcast and description rows repeat the same
                    // show-or-hide pattern with their own views.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll runs after layout, when the text has its
                                // height; trackInfoScrollY is 0 for freshly fetched info and the
                                // saved offset after recreation.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // Live streams get no file metadata. A uri already known to give nothing goes
                    // straight to empty info without another fetch.
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onInfoReceived(ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    pendingItem = trackItem;
                    // The listener stores the result and posts the dialog switch through the
                    // handler, so the switch runs on the thread that created the handler whichever
                    // thread delivers the result.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReceived(String title, String album, String artist, String year) {
                            metadataTask = null;
                            pendingItem = null;
                            // A null or empty metadata title falls back to the playlist title; the
                            // Shoutcast text is cleared and the description comes from the
                            // playlist item.
                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor; every other item goes to
                    // UriMetadataTask with its uri.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            // Is item in a subfolder?
                            String trackPath = trackItem.uri;
                            // Assets in a subfolder are addressed as folder/uri; for example,
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                            // folder uses the uri as is, as does a playlist not loaded yet.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UriMetadataTask task = new UriMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                    break;
                }
                // Reached only when no item is pending: the progress dialog is removed and nothing
                // is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Sets the sound for the track at the given position at once when WRITE_EXTERNAL_STORAGE is
     * already granted. Otherwise it asks for the permission, and onRequestPermissionsResult
     * finishes the job from the pending fields. permissionRequest must be one of the three
     * STORAGE_PERMISSION codes, which also serve as request codes.
     */
    private void checkPermissionThenSetSound(int permissionRequest, final int position) {
        // Stored first so the rationale dialog and the permission callback can finish the request
        // later.
        pendingPermissionRequest = permissionRequest;
        pendingRingtonePosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; Cancel, any other button, or
                // dismissing the dialog drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio616488.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // The permission is already held: the sound is set now and the pending state is
            // cleared, since no callback will come.
            switch (permissionRequest) {
                case STORAGE_PERMISSION_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_NOTIF:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Stores the request, then asks before opening the system screen that grants write-settings
     * access to this package; declining or dismissing the dialog clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtonePosition = position;
        // the sound is set in onActivityResult() once the permission has been granted
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.velsafen.sira.nabawiya"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtonePosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_NOTIF: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtonePosition != -1) {
                        checkPermissionThenSetSound(pendingPermissionRequest, pendingRingtonePosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtonePosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio616488_PlaylistManager.readStatus(this);
            // An expanded playlist is expanded again; a saved one is reloaded with a max age of a
            // day.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCR_KEY, trackInfoDescription);
        outState.putBoolean(STARTPROGRESS_KEY, progressActive);
        outState.putBoolean(NEEDREFRESH_KEY, refreshPending);
        outState.putBoolean(STATE_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velsafen.sira.nabawiya.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velsafen.sira.nabawiya.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value marks the bind, so a failed bind is tried again on the
            // next start.
            cacheServiceBound = bindService(new Intent("com.velsafen.sira.nabawiya.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.sira.nabawiya.broadcast.STATE_CHANGED");
            filter.addAction("com.velsafen.sira.nabawiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velsafen.sira.nabawiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.velsafen.sira.nabawiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.velsafen.sira.nabawiya.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.sira.nabawiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velsafen.sira.nabawiya.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls with the current service state; the connection callback redraws them
        // once the service arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio616488_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so setTrackTitle and updatePlaybackUi look these views up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressActive.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout supplies the recycler view, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the text in statusText even when the view is missing, so state saving and the
     * no_track comparisons still see it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Scrolls to the item index saved by saveScrollPosition, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int modifiedColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(modifiedColor);
    }

    /**
     * Stores the first fully visible item; -1, meaning none is fully visible, is stored as 0.
     * commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int itemToShow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemToShow == -1) {
                itemToShow = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemToShow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the menu; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the view up on first use and keeps it; onStop does not clear this one.
     */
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

    /**
     * Moves the playlist's index, hands the playlist to the service and sends PLAY for the
     * position. Nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            // The adapter's item only confirms that the position holds a track.
            trackItem = adapter.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            // make sure the service is using the current playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velsafen.sira.nabawiya.extra.TRACK_INDEX", position);
            startService(intent);
            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;
            // Binding again with the play intent recovers a service whose connection dropped;
            // otherwise the controls are redrawn at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * name under REPEAT_MODE, which getSavedRepeatMode reads back; a null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The local playlist is reshuffled each time shuffle is chosen. The service's playlist copies
     * that order when the sizes agree, so both sides agree on the next track.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse our shuffle order if it fits the service's list
                boolean shuffled = false;
                if (playlist != null) {
                    // For example, a shuffle order of 10 entries and a service list of 10 items
                    // copies the order, while 9 items reshuffles the service list instead; a null
                    // or empty service list also takes the copy.
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                // if not, we'll reshuffle it
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The playlist travels through the manager's static current playlist, not the intent, so
     * setCurrentPlaylist must run before the service handles the request.
     */
    private void savePlaylist() {
        Intent intent;
        // save the playlist
        intent = new Intent("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.action.SAVE",
                null, this, Audio616488_PlaylistManager.class);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio616488_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome is handled by PlaylistManagerReceiver when it arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        // load the playlist
        intent = new Intent("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.action.LOAD",
                null, this, Audio616488_PlaylistManager.class);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Callers pass either 0 or a day, which the manager receives unchanged.
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * False for a null uri or for the uri that last gave no usable Shoutcast info.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound and its playlist matches ours; most service-facing UI
     * updates and the playback receiver check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist currentServicePlaylist = null;
        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }
        return audioService != null && playlist != null && playlist.matches(currentServicePlaylist);
    }

    /**
     * Stops the blink and leaves the time visible.
     */
    private void resetTitleBlink() {
        if (hideTitleHandler != null && currentTimeView != null) {
            hideTitleHandler.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scheduled flag stops a second post of the runnable while one is already pending.
     */
    private void startTitleBlink() {
        if (hideTitleHandler != null) {
            if (!hideTitleHandler.scheduled) {
                hideTitleHandler.handler.postDelayed(hideTitleHandler.runnable, hideTitleHandler.delay);
                hideTitleHandler.scheduled = true;
            }
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then zeroes the bar and the clock.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // shows refresh progress now, or once the refresh menu item exists
    private void showRefreshMenu() {
        boolean pending;
        // Without the menu item yet, progressActive stays true and onCreateOptionsMenu shows the
        // progress once the item is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Clearing progressActive keeps a later menu rebuild from showing progress again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Seeds the manager with a playlist that has name, id and modes but no items set, passes the
     * four array resource ids and the file name, and asks it to save after expanding; the
     * PLAYLIST_EXPANDED broadcast then installs the result.
     */
    private void expandPlaylist() {
        // update playlist if there is a newer version
        Intent intent = new Intent(
                "com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio616488_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio616488/playlist_2";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio616488_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616488_track_files);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616488_track_titles);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616488_track_descriptions);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616488_track_types);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velsafen.sira.nabawiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, restores the scroll
     * position, and may then start auto play or the refresh start.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // only take over the service if it is idle or playing another playlist while paused
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // For example, a stopped service starts the track, and a service paused on another
                // playlist does too; a playing service, or one paused on this playlist, is left
                // alone. In every case the request is used up.
                boolean playNow = audioService.isStopped();
                if (playNow || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlaylistRefresh) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                boolean playNow = audioService.isStopped();
                if (playNow || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Returns without touching the flags when nothing was requested.
                return;
            }
            needsPlaylistRefresh = false;
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist localPlaylist = playlist;
                boolean isSame = true;
                // Unless both are the same object, the playlists are compared field by field:
                // name, id, update mode, folder, modes, load and expand times, items and shuffle
                // order.
                if (localPlaylist != servicePlaylist) {
                    if (localPlaylist != null) {
                        isSame = ObjectUtils.areEqual(servicePlaylist.name, localPlaylist.name)
                                && ObjectUtils.areEqual(servicePlaylist.id, localPlaylist.id)
                                && ObjectUtils.areEqual(servicePlaylist.updateMode, localPlaylist.updateMode)
                                && ObjectUtils.areEqual(servicePlaylist.folder, localPlaylist.folder)
                                && ObjectUtils.areEqual(servicePlaylist.shuffleMode, localPlaylist.shuffleMode)
                                && ObjectUtils.areEqual(servicePlaylist.loadTime, localPlaylist.loadTime)
                                && ObjectUtils.areEqual(servicePlaylist.repeatMode, localPlaylist.repeatMode)
                                && ObjectUtils.areEqual(servicePlaylist.expandTime, localPlaylist.expandTime)
                                && ObjectUtils.areEqual(servicePlaylist.items, localPlaylist.items)
                                && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, localPlaylist.shuffleOrder);
                    } else {
                        isSame = false;
                    }
                }
                // When they differ, a new playlist that does not match the service's is not handed
                // over at all; a matching one gets its current index set to the item the service
                // is playing.
                if (!isSame) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // set the current track index to match the service's item
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the one the service
                    // reports as current. Otherwise the item is searched by equals, then by uri
                    // ignoring case, so a service uri "A.mp3" finds a new item "a.mp3" in the
                    // second pass.
                    if (trackIndex == -1
                            || !AudioItem.sameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int trackCount = newPlaylist.items.size();
                                for (int n = 0; n < trackCount; n++) {
                                    if (serviceItem.equals(newPlaylist.items.get(n))) {
                                        trackIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String itemUri = serviceItem.uri;
                                if (newPlaylist.items != null && itemUri != null) {
                                    int trackCount = newPlaylist.items.size();
                                    for (int n = 0; n < trackCount; n++) {
                                        if (itemUri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            trackIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1, meaning not found, leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the service's playback state over so the list shows it.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist also ends here and simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, adds the uri for remote
     * items, and falls back to the bare uri when there is no title. For example, title "T", artist
     * "B" and year "1990" give "T (B, 1990)". The result is always wrapped in the listening_to
     * string, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String yr = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = yr != null && yr.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + yr;
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasYear) {
                                details += ", " + yr;
                            }
                        } else if (hasYear) {
                            details += yr;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    // title is non-empty here, so the uri follows after a space.
                    msg = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    msg = title;
                }
            } else {
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Checks mounted external storage, a valid item, not a live stream and, for ringtones, a
     * phone-capable device, then hands the item, folder and type to SetRingtoneService; each
     * failed check shows a toast instead.
     */
    private void setAsSound(int position, int soundType) {
        boolean sdCardFound = isExternalStorageMounted();
        if (sdCardFound) {
            if (playlist != null) {
                boolean valid = playlist.isValidIndex(position);
                AudioItem selectedItem = valid ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velsafen.sira.nabawiya.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.velsafen.sira.nabawiya.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.velsafen.sira.nabawiya.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as a phone, so only a PHONE_TYPE_NONE report counts as no
     * phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs the bound cache service to turn the stored file name into a path; CacheSyncTask calls
     * this from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The saved preference comes first, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // check playlist first, if saved mode is not set
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
                // check service next, if no playlist is loaded
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // check playlist first, if saved mode is not set
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
                // check service next, if no playlist is loaded
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the plain icon in the accent color and SHUFFLE keeps the icon in the
     * primary color; any other value falls back to the plain icon in the accent color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL: // not shuffled
                    iconColor = accentColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in the accent color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    iconColor = accentColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    iconColor = primaryColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    iconColor = primaryColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    break;
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the seek bar, clock, title and buttons. With the service on this playlist and
     * prepared, it copies the duration and position and starts the once-a-second poll; otherwise
     * the bar is disabled and everything shows 0:00 and no_track.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalMs = audioService.getDuration();
                    seekBar.setMax(totalMs);
                    // The title is replaced only when nothing meaningful shows, so for example an
                    // error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMs = audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    if (currentMs != -1) {
                        seekBar.setProgress(currentMs);
                        currentTimeText = TimeFormatter.format(currentMs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTime = "0:00";
                    totalMs = audioService.getDuration();
                    if (totalMs != -1) {
                        totalTime = TimeFormatter.format(totalMs);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        // Posting while playing starts progressRunnable, which keeps itself going
                        // until playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags seek, and only while the
                // service is on this playlist, though the clock follows the drag whenever the
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressValue));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // not needed
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // not needed
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is unbound or on another playlist, so the bar is disabled and reset
                // and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);
                String totalTime = "0:00";
                setTotalTimeText(totalTime);
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when isPlaying is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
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

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velsafen.sira.nabawiya.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * primaryColor comes from the swatch color, or from the toolbar theme's text color when -1 is
     * given; if the theme has no toolbar style it keeps its previous value. accentColor is derived
     * from it through the theme's secondary color, and both are pushed to the control views.
     */
    private void applyThemeColors(int modifiedColor) {
        if (modifiedColor == -1) {
            // no swatch color yet, derive it from the toolbar theme
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                modifiedColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
                primaryColor = modifiedColor;
            }
        } else {
            primaryColor = modifiedColor;
        }
        accentColor = primaryColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeResId), primaryColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView trackPos = findViewById(R.id.time_current);
        if (trackPos != null) {
            trackPos.setTextColor(primaryColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        trackPos = findViewById(R.id.time_total);
        if (trackPos != null) {
            trackPos.setTextColor(primaryColor);
        }
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the
     * handler's thread. Null or empty Shoutcast info records the uri in lastBadHtml, so the next
     * request for it skips the fetch.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // A stream title goes under the item title after a blank line. The status
                        // block lists online state, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        trackInfoTitle = (info.getTitle().length() > 0)
                                ? item.title + newline + newline + info.getTitle()
                                : item.title;
                        shoutcastInfo = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners
                        ) + newline
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners
                        )
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners
                        ) + newline
                                + getString(R.string.metadata_bitrate,
                                info.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        lastBadHtml = item.uri;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Fields that only file metadata fills are blanked so the dialog hides their
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.velsafen.sira.nabawiya.SetRingtoneService.RINGTONE_SET".equals(event)) {
                return;
            } else if ("com.velsafen.sira.nabawiya.SetRingtoneService.ERROR".equals(event)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces ours with
     * the current modes applied, a failed load starts an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            boolean isServicePlaylist;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // the service takes the new playlist only if it has none or is using this one
                isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the preference values or the old
                // playlist's values carry over to the new one.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The new playlist comes from the manager's static holder, not from the broadcast
                // intent.
                newPlaylist = Audio616488_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // restore playlist mode and repeat mode
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager; the expanded branch
                    // below skips this, because expandPlaylist sent its request with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(event)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the bundled
                // arrays.
                expandPlaylist();
            } else if ("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(event)) {
                isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio616488_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(event)) {
                // nothing to do once the playlist is saved
            } else if ("com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.broadcast.ERROR".equals(event)) {

                String statusExtra = intent.getStringExtra(
                        "com.velsafen.sira.nabawiya.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls and ignores all of them while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.velsafen.sira.nabawiya.broadcast.STATE_CHANGED".equals(event)) {
                String stateString = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.STATE");
                intent.getIntExtra("com.velsafen.sira.nabawiya.extra.PLAYER_TYPE", 0);
                // A null state extra makes valueOf throw NullPointerException, and an unknown name
                // throws IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button and a zeroed clock before any audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stopped track blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused shows the play button and blinks the time until a Preparing, Playing
                    // or Stopped state resets it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velsafen.sira.nabawiya.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.velsafen.sira.nabawiya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.velsafen.sira.nabawiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String msg = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.velsafen.sira.nabawiya.broadcast.TRACK_CHANGED".equals(event)) {
                // nothing to update
            } else if ("com.velsafen.sira.nabawiya.broadcast.ERROR".equals(event)) {
                String error = intent.getStringExtra("com.velsafen.sira.nabawiya.extra.ERROR_MESSAGE");
                // An error text replaces the title until the next state or now-playing broadcast
                // changes it.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // brings the cache status of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads this activity's fields from a background
         * thread.
         */
        Audio616488 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();

                // Read-only storage still counts as mounted here, because this only checks that
                // cached files exist.
                boolean externalStorageMounted =
                        Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean onWifi = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // An item counts as the service's own only when the service is on this
                    // playlist and the normalized uris match, ignoring case.
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isServicePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isServiceItem;
                        if (serviceItem != null && item.uri != null && serviceItem.uri != null) {
                            isServiceItem = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
                        } else {
                            isServiceItem = false;
                        }
                        // The cache flag and the file must agree: a cached flag without a readable
                        // file is cleared, and a DOWNLOADED item with its file becomes cached,
                        // without it NONE.
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                if (!(externalStorageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (externalStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // restart unfinished downloads
                            CacheItem.Status status = cacheItem.status;
                            // On Wi-Fi, QUEUED downloads are restarted. A PLAYING or STREAMING
                            // status left on any item other than the service's current one becomes
                            // STOPPED.
                            if (onWifi && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithDefaults(item.uri);
                                }
                                // reset unfinished playback, unless the item is still playing
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isServicePlaylist || !isServiceItem)) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets its live status, STREAMING or PLAYING
                        // while playing and PAUSED when paused; in any other service state it is
                        // left as it is.
                        if (isServicePlaylist && isServiceItem) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(itemUri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without the playback service, only the cache flag and file are reconciled;
                    // playback statuses are left untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                if (externalStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(itemUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any status changed, so onPostExecute redraws the list once instead of per
            // item.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped after cancellation or when nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
