/*
 * Drives the app under Robolectric. start builds the launcher activity after resetting per-run
 * state and wiring up the services. settle then runs started services, background AsyncTask work
 * and the main looper until all three stay quiet. Services other than IntentServices live in one
 * map, so bindService and startService reach the same instance. The helpers layout, row, menu,
 * contextItem and screen act on or read the laid-out window, each settling or laying out first so
 * it sees the effect of earlier steps. start must come first in a run, because it installs the
 * task executor and the media info provider that the later steps rely on.
 */
package com.velsafen.sira.nabawiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric, shared by the start command and the tests: it does what a
 * device would do for the app and no more. It runs the services that the app starts (Robolectric
 * only records them), hands bindService the real services' binders, gives the media player its
 * sources (the device's decoder), mounts its storage, and reads the screen back as text.
 */
public final class Host {

    /** Every source plays for five seconds, as the device's decoder would report it. */
    public static final int MEDIA_DURATION_MS = 5000;

    /**
     * Keyed by class, so each service type has one instance across binding and starting. start
     * clears it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts AsyncTask bodies handed to the pool that have not finished yet. settle keeps waiting
     * while it is above zero.
     */
    private static final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Daemon threads, so a task still blocked when a run ends does not keep the JVM alive.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "host-task");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Start ids for onStartCommand. They keep increasing across the whole run and are never reset.
     */
    private static int startId;

    private Host() {
    }

    /** Starts Audio616488 as the launcher does, with the services bound as on a device. */
    public static ActivityController<Audio616488> start() {
        // The previous run's services are forgotten, so the new activity binds to fresh ones.
        services.clear();
        freshBroadcasts();
        // AsyncTasks run on real threads instead of waiting on the paused looper. runningTasks is
        // counted around each one, so settle can tell when they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports MEDIA_DURATION_MS as its duration, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // bindService is matched by the intent's action and class, so each form the app binds with
        // is registered
        bind(AudioService.class, "com.velsafen.sira.nabawiya.audio.action.START");
        bind(AudioService.class, "com.velsafen.sira.nabawiya.audio.action.PLAY");
        // A null action covers binding by class alone.
        bind(AudioCacheService.class, null);
        bind(AudioCacheService.class, "com.velsafen.sira.nabawiya.AudioCache.action.START");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio616488.class);
        // setup runs create, start, postCreate, resume and visible. settle then handles the
        // services and tasks those steps started.
        ActivityController<Audio616488> controller = Robolectric.buildActivity(Audio616488.class, launch).setup();
        settle();
        // Layout comes last, so the list has row views before the caller reads them.
        layout(controller.get());
        return controller;
    }

    /**
     * A start is a new process: a broadcast manager left from an earlier application (an earlier
     * test) would still deliver to that application's receivers, so it is dropped.
     */
    public static void freshBroadcasts() {
        // Read through reflection because the singleton field is private.
        LocalBroadcastManager broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        // Kept when it already belongs to the current application, so receivers registered in this
        // run stay registered.
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != RuntimeEnvironment.getApplication()) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
    }

    private static void bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
        // The binder comes from the shared instance's onBind, so a bound client talks to the same
        // object that settle starts.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(cls).onBind(intent));
    }

    /** The one live instance of a service that is not an IntentService, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create runs onCreate once. The instance is then reused and is never destroyed here.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Runs every service the app has started, waits for its background tasks and idles the main
     * looper, until none of them has anything left to do.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void settle() {
        // Three busy-free rounds in a row count as settled. The cap of 5000 rounds ends a loop
        // that never goes quiet.
        int quiet = 0;
        for (int round = 0; quiet < 3 && round < 5000; round++) {
            boolean busy = false;
            Intent intent;
            // Drains every started service first. Handling one may start another, and this same
            // loop picks it up.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<?> cls = Class.forName(intent.getComponent().getClassName());
                    if (IntentService.class.isAssignableFrom(cls)) {
                        // Each IntentService gets a fresh instance per intent, which handles it
                        // synchronously and is then destroyed.
                        Robolectric.buildIntentService((Class) cls, intent).create().handleIntent().destroy();
                    } else {
                        // Other services go to the shared instance with a new start id and flags
                        // of 0.
                        service((Class<Service>) cls).onStartCommand(intent, 0, ++startId);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Runs the work posted to the main looper, including onPostExecute for tasks that have
            // finished.
            shadowOf(Looper.getMainLooper()).idle();
            // While tasks are running, the round counts as busy and sleeps briefly so the pool
            // threads can make progress.
            if (runningTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than dropping it.
                    Thread.currentThread().interrupt();
                }
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Lets time pass on the main looper (timers, playback), then settles. */
    public static void advance(long ms) {
        // idleFor moves the paused looper's clock forward and runs whatever falls due;
        // advance(1000) runs a one-second timer, for example.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Measures and lays the window out on a 480x800 screen, so that the list has its rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor to 480 by 800, whatever size its content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a position of the list (0 for the first row). */
    public static View row(Activity activity, int position) {
        layout(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Null when the position has no laid-out row, such as a row below the bottom of the
        // 800-pixel window.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** Picks an options-menu item as a person would, from the toolbar's menu. */
    public static void menu(Activity activity, int id) {
        // Invalidates and settles first, so the menu reflects the state left by the previous
        // action.
        activity.invalidateOptionsMenu();
        settle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses the row at a position and picks the context-menu item with the title. */
    public static boolean contextItem(Activity activity, int position, String title) {
        // A device prepares a managed dialog each time it is shown again; Robolectric only when it
        // creates one, so the dialogs that are not showing are dropped and made anew.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
        dialogs.values().removeIf(dialog -> !dialog.isShowing());
        // Builds the context menu as a long press would, through the row's
        // OnCreateContextMenuListener, which reaches the adapter's listener.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The title match ignores case. If no item matches, nothing is selected and the method
            // returns false.
            if (item.getTitle().toString().equalsIgnoreCase(title)) {
                activity.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /** The screen as a person would read it. */
    public static String screen(Activity activity) {
        layout(activity);
        StringBuilder out = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Falls back to the activity's title when the layout has no toolbar.
        out.append("toolbar: ").append(toolbar != null ? toolbar.getTitle() : activity.getTitle()).append('\n');
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        out.append("title: ").append(text(activity, R.id.track_title))
                .append(" | time: ").append(text(activity, R.id.time_current))
                .append(visible(activity, R.id.time_current) ? "" : " (hidden)")
                .append(" / ").append(text(activity, R.id.time_total))
                .append(" | seek: ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
        out.append("controls:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat}) {
            if (visible(activity, id)) {
                ImageView view = activity.findViewById(id);
                out.append(' ').append(activity.getResources().getResourceEntryName(id));
                Drawable icon = view.getDrawable();
                // getCreatedFromResId tells which drawable resource is shown, or gives 0 when
                // there is no icon.
                int iconId = icon != null ? shadowOf(icon).getCreatedFromResId() : 0;
                // Only the shuffle and repeat indicators add their icon name and their tint as
                // #AARRGGBB, or - when there is no colour filter.
                if (iconId > 0 && (id == R.id.indicator_shuffle || id == R.id.indicator_repeat)) {
                    out.append('[').append(activity.getResources().getResourceEntryName(iconId)).append(' ')
                            .append(view.getColorFilter() != null
                                    ? String.format("#%08X", ((android.graphics.PorterDuffColorFilter) view.getColorFilter()).getColor())
                                    : "-").append(']');
                }
            }
        }
        out.append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int position = 0; position < count; position++) {
            // laid out once above, not again for each row
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // Rows that are not laid out are skipped, so the text lists only what is on screen.
            if (holder == null) {
                continue;
            }
            View row = holder.itemView;
            out.append("row ").append(position + 1).append(": ").append(text(row, R.id.title))
                    .append(" - ").append(text(row, R.id.description))
                    .append(row.getBackground() != null && ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor() != 0
                            ? " [current]" : "")
                    .append(row.findViewById(R.id.state).getVisibility() == View.VISIBLE ? " " + text(row, R.id.state) : "")
                    .append('\n');
        }
        // Only the latest toast is printed.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is read, with every visible, non-empty text in tree
        // order.
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            texts(dialog.getWindow().getDecorView(), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static CharSequence text(Activity activity, int id) {
        // The id must name a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
