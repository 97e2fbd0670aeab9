/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles the
 * queued intents one at a time on a worker thread. A load reads a Playlist.FileStore from a file,
 * accepts it if its save time is within a maximum age, keeps it in the static currentPlaylist and
 * broadcasts whether it was loaded. An expand rebuilds currentPlaylist with tracks from four
 * resource string arrays through Playlist.Builder and can then save it. Each status change is
 * committed to private SharedPreferences so other components can poll it through readStatus, and
 * results go out as local broadcasts. A cancel is caught in onStartCommand on the main thread and
 * sets flags that the worker checks after each long step.
 */
package com.velsafen.sira.nabawiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616488_PlaylistManager extends IntentService {
    /**
     * Action and broadcast suffixes; each is appended to getActionPrefix() before it is sent or
     * compared.
     */
    private static final String LOAD_ACTION = "action.LOAD";
    private static final String EXPAND_ACTION = "action.EXPAND";
    private static final String SAVE_ACTION = "action.SAVE";
    private static final String CANCEL_ACTION = "action.CANCEL";
    private static final String ERROR_BROADCAST_ACTION = "broadcast.ERROR";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION= "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra key suffixes, appended to getExtraPrefix(), which differs from the action prefix, so
     * receivers must use both prefixes.
     */
    private static final String FILENAME_EXTRA = "extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "extra.STATUS";
    /**
     * Preference key under which saveStatus writes the status name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance; it is set after a successful load or
     * expand and is the input for expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reports whatever value it holds when called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The current file job and build job, replaced on each request and kept in fields so
     * onStartCommand and onDestroy can cancel them while they run.
     */
    private volatile Playlist.FileStore fileStore;
    private volatile Playlist.Builder expander;

    public Audio616488_PlaylistManager() {
        super("Audio616488_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which makes loadPlaylist accept a file of any
     * age; without that extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(getActionPrefix() + LOAD_ACTION, null,
                context, Audio616488_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + FILENAME_EXTRA, fileName);

        intent.putExtra(getExtraPrefix() + MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING when the file job was cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field before loading so a CANCEL arriving mid-load can mark this same
        // object cancelled.
        fileStore = new Playlist.FileStore();
        if (fileStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not add to the
                // computed age.
                long currentTimeMillisecs = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A cancelled load leaves status at LOADING and returns null; onHandleIntent then
                // reports it cancelled. A failed one is ERROR_LOADING.
                if (!(fileStore.isCancelled())
                        && fileStore.state != Playlist.FileStore.State.FAILED) {
                    // Example: saved 1000 ms before the start, with a max of a day, gives an
                    // age of 1000 and is accepted. A negative age, with the save time after now,
                    // is rejected unless the max is zero or less.
                    long calendarAgeMillisecs = currentTimeMillisecs -
                            fileStore.savedAtMillis;
                    // A maximum of zero or less turns the age check off entirely.
                    if (maxAgeMillisecs <= 0 || (calendarAgeMillisecs >= 0 &&
                            calendarAgeMillisecs <= maxAgeMillisecs)) {
                        result = new Playlist(fileStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.state == Playlist.FileStore.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors, so NOT_FOUND reaches
                // receivers in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so any component with a context sees the last status written,
     * even by an earlier instance; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                getPreferencesId(), Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(STATUS_KEY)) {
            // valueOf needs the stored string to be an exact PlaylistStatus name, as written by
            // saveStatus.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Public so receivers can build the same broadcast action names to filter on.
     */
    public static String getActionPrefix() {
        return "com.velsafen.sira.nabawiya.Audio616488.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; a successful save returns early, so the ending runs
     * only on failure.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null
                && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this file job running instead of cancelling
            // it.
            fileStore = new Playlist.FileStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first for broadcasts made by this instance, then the preferences for
     * readStatus callers elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private static String getExtraPrefix() {
        return "com.velsafen.sira.nabawiya.PlaylistManager.";
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static String getPreferencesId() {
        return "com.velsafen.sira.nabawiya.Audio616488.PlaylistManager";
    }

    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast.
     */
    private void saveStatus(final String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                getPreferencesId(), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers see an expand as busy
     * for both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra comes from the status field, so callers set the error status before
     * calling; file name and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(getExtraPrefix() + FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(getExtraPrefix() + PLAYLIST_ID_EXTRA,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and the framework calls onCreate before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // File work is cancelled on destroy only when it is pending or running and no save is
        // under way.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null) {
            if(fileStore.state == Playlist.FileStore.State.PENDING ||
                fileStore.state == Playlist.FileStore.State.RUNNING) {
                fileStore.state = Playlist.FileStore.State.CANCELLED;
            }
        }

        // A pending or running build is cancelled the same way, so its isCancelled check in
        // onHandleIntent ends the expand.
        if (expander != null) {
            if (expander.state == Playlist.Builder.State.PENDING ||
                    expander.state == Playlist.Builder.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + LOAD_ACTION).equals(action)) {
                // LOADING is committed before the arguments are checked, so pollers see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(getExtraPrefix() + FILENAME_EXTRA);
                // Example: an intent without the extra gets a maximum age of one day, so a file
                // saved two days ago is reported STALE.
                final long maxAgeMillisecs =
                        intent.getLongExtra(getExtraPrefix() + MAX_AGE_MILLISECS_EXTRA,
                                DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                // A cancel from either the flag or the file job wins over the load result: status
                // becomes CANCELLED_LOADING and currentPlaylist is not replaced.
                if (cancelled == true || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(getActionPrefix() + PLAYLIST_LOADED_BROADCAST_ACTION);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        newIntent.putExtra(getExtraPrefix() + FILENAME_EXTRA, fileName);
                        newIntent.putExtra(getExtraPrefix() + PLAYLIST_ID_EXTRA,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    newIntent.putExtra(getExtraPrefix() + STATUS_EXTRA, status.name());
                    newIntent.putExtra(getExtraPrefix() + FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if ((getActionPrefix() + EXPAND_ACTION).equals(action)) {
                // EXPANDING is committed first, so isLoading and isSaving both return true until
                // the expand ends.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the rest of the request uses one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(getExtraPrefix() + FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(getExtraPrefix() + TITLES_RES_ID_EXTRA,
                        0);
                final int descriptionsResId =
                        intent.getIntExtra(getExtraPrefix() + DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId =
                        intent.getIntExtra(getExtraPrefix() + TRACK_TYPES_RES_ID_EXTRA, 0);
                final String fileName = intent.getStringExtra(getExtraPrefix() + FILENAME_EXTRA);
                // The save needs the flag set and a file name other than ""; a null name passes
                // this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                                intent.getBooleanExtra(getExtraPrefix() + SAVE_AFTER_EXPANDING_EXTRA,
                                        false);

                Resources resources;
                Playlist expandedPlaylist = null;

                // A cancellation is reported here, once, and ends the request.
                if (cancelled == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (resources = getResources()) != null) {
                    // The builder keeps the playlist id and name, and the fields copied below keep
                    // the rest, so only the track list changes.
                    expander = new Playlist.Builder(playlist.id, playlist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.coverImage = playlist.coverImage;
                        expander.metadata = playlist.metadata;
                        // The four arrays are passed in the same order as setTracks takes them:
                        // files, titles, descriptions, track types.
                        expandedPlaylist = expander.setTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }

                // Checked after building, so a CANCEL that arrived during the build ends the
                // request as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is replaced
                    // afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED_ACTION);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        newIntent.putExtra(getExtraPrefix() + PLAYLIST_ID_EXTRA,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers first see EXPANDED
                    // and later a saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + SAVE_ACTION).equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(getExtraPrefix() + FILENAME_EXTRA);
                savePlaylist(currentPlaylist, fileName);
            } else if ((getActionPrefix() + CANCEL_ACTION).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + CANCEL_ACTION).
                equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.FileStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still queued by the super call below; onHandleIntent then
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
