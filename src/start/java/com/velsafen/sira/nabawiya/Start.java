/*
 * Drives the app through a scripted session under Robolectric and prints what the screen shows
 * after each step. The single test starts the activity through Host and splits the "steps"
 * property on ';'. It dispatches each step on its first word, then calls Host.settle() and
 * print(), so every printed screen follows the work that step queued. The activity and its
 * controller are held for the whole run, so every step acts on one instance, and the window is
 * drawn to a PNG only after the last step.
 */
package com.velsafen.sira.nabawiya;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command: starts the app under Robolectric as a device would, then takes the user's
 * steps (the system property "steps", separated by ';') and prints the screen after each:
 * <pre>
 *   tap N                  tap row N (1 is the first row)
 *   click NAME             click the view whose id is NAME (play, pause, prev, next, indicator_shuffle, ...)
 *   menu NAME              pick the options-menu item whose id is NAME (share, refresh, stop, repeat_mode_all, ...)
 *   context N TITLE        pick the context-menu item titled TITLE on row N (long press)
 *   seek MS                drag the seek bar to MS milliseconds
 *   wait MS                let MS milliseconds pass
 *   unplayable             from now on the device's decoder can play no source
 *   allow                  answer the system's last permission request with Allow
 *   market                 open the app's store page (a menu of the larger program calls this)
 *   download URI           ask the cache service to download URI, as the app's DOWNLOAD intent does
 *   restart                leave the app and come back to it (stop, restart, start)
 *   back                   press back (on a dialog that shows, else on the screen)
 * </pre>
 * A PNG screenshot of the window goes to the file named by the property "screenshot"
 * (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws IOException, ClassNotFoundException {
        // The controller is kept because restart drives lifecycle calls through it, and the
        // activity reference is taken once and used by every later step.
        ActivityController<Audio616488> controller = Host.start();
        Audio616488 activity = controller.get();
        print("start", activity);
        // An absent property gives an empty string, which splits to one empty step that is
        // skipped, so the run prints only the start screen and takes the screenshot.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            // The limit of 3 keeps the rest of the step whole as the third word, so "context 2 A
            // B" gives words[2] = "A B". A step with too few words throws
            // ArrayIndexOutOfBoundsException and ends the run.
            String[] words = step.split("\\s+", 3);
            switch (words[0]) {
                case "tap":
                    // Rows are 1-based in steps and 0-based in Host.row, so "tap 1" clicks index
                    // 0.
                    Host.row(activity, Integer.parseInt(words[1]) - 1).performClick();
                    break;
                case "click":
                    // id() resolves the name at run time rather than through R, so any id the
                    // layout defines can be named in a step.
                    activity.findViewById(id(activity, words[1])).performClick();
                    break;
                case "menu":
                    Host.menu(activity, id(activity, words[1]));
                    break;
                case "context":
                    // A false result is printed as a line and the step still settles and prints,
                    // so a missing item does not end the run.
                    if (!Host.contextItem(activity, Integer.parseInt(words[1]) - 1, words[2])) {
                        System.out.println("no context-menu item " + words[2]);
                    }
                    break;
                case "seek":
                    SeekBar seekBar = activity.findViewById(R.id.seekbar);
                    // setProgress reports the change as not from the user, so the listener is also
                    // called directly with fromUser true, as a drag would do. The null check
                    // covers a bar with no listener set.
                    seekBar.setProgress(Integer.parseInt(words[1]));
                    ShadowSeekBar shadowSeekBar = shadowOf(seekBar);
                    if (shadowSeekBar.getOnSeekBarChangeListener() != null) {
                        shadowSeekBar.getOnSeekBarChangeListener()
                                .onProgressChanged(seekBar, Integer.parseInt(words[1]), true);
                    }
                    break;
                case "wait":
                    Host.advance(Long.parseLong(words[1]));
                    break;
                case "unplayable":
                    // The provider returns no media info for any source. The setting is static, so
                    // it stays in force for every later step.
                    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
                    break;
                case "allow":
                    // getLastRequestedPermission gives the most recent request only. With no
                    // earlier request it is null and the next line throws.
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    // Permissions are granted on the shadow application before the callback runs,
                    // so checks made inside onRequestPermissionsResult already see them.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                    // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so each requested
                    // permission is answered as granted.
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    break;
                case "market":
                    // Any activity this starts is drained by the following print() and shown as a
                    // "started:" line.
                    new Market314767().runIntent(activity);
                    break;
                case "download":
                    // Sends the same action and FROM_URI extra as the app's own DOWNLOAD intent.
                    // The settle call that follows lets the service run the download before its
                    // state is read.
                    activity.startService(new Intent("com.velsafen.sira.nabawiya.AudioCache.action.DOWNLOAD", null,
                            activity, AudioCacheService.class).putExtra("com.velsafen.sira.nabawiya.extra.FROM_URI", words[1]));
                    Host.settle();
                    // The running service instance is read directly, so getCacheItem and
                    // currentFileName reflect this download.
                    AudioCacheService cache = Host.service(AudioCacheService.class);
                    CacheItem item = cache.getCacheItem(words[1]);
                    // "saved" once the map on disk holds the track; the notification while it shows
                    boolean saved = activity.getFileStreamPath(cache.currentFileName).exists()
                            && AudioCacheSaver.read(activity, cache.currentFileName).isCached(words[1]);
                    // The report is appended to step, so print() shows it under the step's header.
                    // It gives the status and file name, " cached" when the item flag is set,
                    // "none" when the map has no item, " saved" from the check above, and a
                    // notification line while the service has not stopped its foreground state.
                    step += "\ncache: " + (item != null ? item.status + " " + item.fileName
                            + (item.cached ? " cached" : "") : "none") + (saved ? " saved" : "")
                            + (shadowOf(cache).isForegroundStopped() ? "" : "\nnotification: "
                            + activity.getString(R.string.status_downloading));
                    break;
                case "restart":
                    // Takes the full lifecycle out and back on the same instance, so onCreate is
                    // not called again and state held in fields carries over.
                    controller.pause().stop().restart().start().resume();
                    break;
                case "back":
                    // back closes a dialog that shows, else the screen
                    android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                    // getLatestDialog can return a dialog that was already dismissed, so isShowing
                    // decides where back goes.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.onBackPressed();
                    } else {
                        activity.onBackPressed();
                    }
                    break;
                default:
                    System.out.println("unknown step: " + step);
                    // continue skips the settle and print below, so an unknown step leaves only
                    // its note and no screen block.
                    continue;
            }
            Host.settle();
            print(step, activity);
        }
        screenshot(activity);
    }

    /**
     * Looks the name up among the app's id resources. getIdentifier returns 0 for a name that is
     * not one.
     */
    private static int id(Audio616488 activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Each block starts with "== step", followed by Host.screen's text and then one "started:"
     * line per activity started since the last print. getNextStartedActivity removes each intent
     * it returns, so an intent is reported only once, and its data or EXTRA_TEXT is shown when
     * present.
     */
    private static void print(String step, Audio616488 activity) {
        StringBuilder out = new StringBuilder("== ").append(step).append('\n').append(Host.screen(activity));
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            out.append("started: ").append(started.getAction()).append(' ')
                    .append(started.getData() != null ? started.getData() : "")
                    .append(started.getStringExtra(Intent.EXTRA_TEXT) != null
                            ? started.getStringExtra(Intent.EXTRA_TEXT) : "").append('\n');
        }
        System.out.println(out);
    }

    /**
     * Draws the decor view into an ARGB bitmap of the window's laid-out size, and NATIVE graphics
     * mode makes that drawing produce real pixels. A window of zero width or height makes
     * createBitmap throw. PNG is lossless, so the quality of 100 has no effect.
     */
    private static void screenshot(Audio616488 activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
