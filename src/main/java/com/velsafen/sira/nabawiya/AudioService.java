/*
 * Drives one MediaPlayer through the states Stopped, Preparing, Playing and Paused. Commands
 * arrive through onStartCommand; a track change runs playItem, then prepareSource, then
 * prepareAsync; the player's callbacks move things on (onPrepared starts, onCompletion advances,
 * onError retries). A PLAY for another playlist waits in pendingPlaylistId until the playlist
 * manager calls onPlaylistLoaded or onPlaylistExpanded, which hand the list over on the main
 * thread. Every state change is copied into the playlist and broadcast; the service enters the
 * foreground on Playing and leaves it only on Stopped.
 */
package com.velsafen.sira.nabawiya;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through one MediaPlayer. Clients bind it for its state and
 * drive it by intents (getPlayAction() and the like); it reports back by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into Playlist.playerState and broadcast by name in STATE_CHANGED.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.velsafen.sira.nabawiya.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 616488;
    /** A failed source is tried this many more times before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /**
     * The live instance, for the playlist manager's static hand-over; the manager calls from its
     * worker thread, so the hand-over is posted to the main thread.
     */
    private static volatile AudioService instance;

    /** Failed attempts at the current source; clients reset it before each command. */
    public int retryCount;

    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until the next reset; it guards the player calls that need a
     * prepared source (position, duration, seek).
     */
    private boolean prepared;
    /**
     * Set from the item's type each time a source is prepared, so it describes the current track
     * even before playback starts.
     */
    private boolean streaming;
    private boolean resumePosition;
    /** Where the item last stopped, for a play that resumes it. */
    private String stoppedUri;
    /**
     * Milliseconds, taken from the player by rememberPosition before a reset discards the
     * position.
     */
    private int stoppedPosition;
    /** A PLAY for a playlist not yet held waits here until the manager hands that playlist over. */
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY is parked; it is only read together with pendingPlaylistId.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so an older instance being destroyed does not
        // unset a newer one.
        if (instance == this) {
            instance = null;
        }
        stopForeground(true);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which none of the equals tests below match, so the
        // call does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing; a track still preparing will start once onPrepared
            // runs.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // moveTo treats a negative index as nowhere to go.
                moveTo(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.previous());
            }
        }
        // The system does not restart the service after killing it; a client has to send a command
        // again.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A list handed over may not hold the track yet, as an older saved one may not;
                // the play then waits for the next hand-over.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)
                        && newPlaylist.isValidIndex(service.pendingTrackIndex)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    // A newly handed-over track gets the full number of retries.
                    service.retryCount = 0;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    private void onPlay(Intent intent) {
        // Without TRACK_INDEX, the held list's current track plays, or index 0 when no list is
        // held.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID always plays from the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the list held: have it loaded, and play once onPlaylistLoaded hands it over.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // With no load intent, the PLAY still waits until the manager hands that list over on
            // its own.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // sameItem compares uris, so a reloaded playlist with new item objects still counts as the
        // same track. While Preparing, the prepare already under way is left to finish.
        if (state != State.Stopped && AudioItem.sameItem(playlist.getItem(index), currentItem)) {
            // The track already loaded: a paused one resumes, a playing one goes on.
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playItem(index);
    }

    /** Plays the track next/previous moved to; while stopped, only the index moves. */
    private void moveTo(int index) {
        // Example: a move that gives -1, or any move while stopped, only rebroadcasts the state.
        if (index >= 0 && state != State.Stopped) {
            retryCount = 0;
            playItem(index);
        } else {
            // unchanged state, told again so that clients redraw the list's current row
            setState(state);
        }
    }

    private void playItem(int index) {
        playlist.setCurrentIndex(index);
        // Runs before currentItem changes, so the saved position belongs to the track being left.
        rememberPosition();
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        prepareSource();
    }

    private void prepareSource() {
        // reset returns the player to idle, which setDataSource requires whatever state the player
        // was in.
        player.reset();
        prepared = false;
        streaming = currentItem.isRemote();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Joins the playlist folder and the uri: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3"; with no folder, the uri is the whole asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty()
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource does not need the descriptor to stay open after it returns, so the
                // asset is closed here.
                afd.close();
            } else {
                // a file path, or a remote uri that the player streams
                player.setDataSource(currentItem.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Catches both an unreadable file or asset (IOException) and a rejected uri or a
            // player in the wrong state (runtime exceptions).
            onFailure();
        }
    }

    private void onFailure() {
        // Worked example: with retryCount at 0, three failures lead to retries 1, 2 and 3; the
        // fourth, with retryCount at 3, stops and reports. Each retry resets the player and
        // prepares the same item again. Errors that arrive later, during the asynchronous prepare,
        // come back here through onError.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepareSource();
        } else {
            String title = currentItem.title != null ? currentItem.title : currentItem.uri;
            stop();
            // after the stop, whose broadcast blanks the title, so the message stays shown
            broadcast(new Intent(BROADCAST + "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, title)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The position is restored only when the same uri starts again; a different track, or
        // resume turned off, starts from zero.
        if (resumePosition && currentItem != null && currentItem.uri.equals(stoppedUri)) {
            player.seekTo(stoppedPosition);
        }
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC marks an advance that the track's end caused rather than the user; -1 ends
        // playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index >= 0) {
            retryCount = 0;
            playItem(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onFailure();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void stop() {
        // Must come before reset, which discards the position.
        rememberPosition();
        player.reset();
        prepared = false;
        setState(State.Stopped);
    }

    private void rememberPosition() {
        // Only a prepared player has a position worth keeping; a track that failed or was still
        // preparing leaves the earlier saved position in place.
        if (prepared && currentItem != null) {
            stoppedUri = currentItem.uri;
            stoppedPosition = player.getCurrentPosition();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Stored in the playlist too, so code holding the list can read the player's state
            // without this service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        // A paused or preparing service keeps its notification, since only Stopped removes it.
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    private android.app.Notification buildNotification() {
        // Creating a channel that already exists does not add a second one, so this can run on
        // every switch to Playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public final State getState() {
        return state;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Whether the next start of the item that last stopped goes on from where it stopped. */
    public final void setResumePosition(boolean resume) {
        resumePosition = resume;
    }

    public final String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public final String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public final String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public final String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public final String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public final void seekTo(int ms) {
        // Ignored before onPrepared; otherwise clients hear the new position at once through
        // POSITION_CHANGED.
        if (prepared) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    /** In milliseconds; -1 when nothing is prepared. */
    public final int getCurrentPosition() {
        // Also -1 while stopped, since stop clears prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public final int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public final boolean isPrepared() {
        return prepared;
    }

    public final boolean isPlaying() {
        return state == State.Playing;
    }

    public final boolean isPaused() {
        return state == State.Paused;
    }

    public final boolean isStopped() {
        return state == State.Stopped;
    }

    public final boolean isStreaming() {
        return streaming;
    }

    public final String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public final Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
