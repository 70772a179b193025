/*
 * Runs one app screen inside Robolectric as a scripted session. main passes the screen name and an
 * input file through system properties to the Start test. Start launches a local HTTP process on
 * port 8000 if nothing answers there, opens the screen and prints describe(), then calls run for
 * each input line and prints describe() again. Services are created lazily and kept one per class
 * in the services map, so binders registered before launch and start commands delivered later
 * reach the same instance. settle drives every step by idling the main looper and handing queued
 * start intents to onStartCommand.
 */
package com.norrera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part under Robolectric, which only records service calls: it launches a screen
 * through its launcher intent, creates the services it starts or binds, delivers their started
 * intents, hands bound clients the binders, runs the main looper, and reads what the screen
 * shows. The start command (main) and the screen tests use it alike.
 */
public class AppHost {
    /**
     * A bind answer is prepared for both actions before launch, so a bindService with either
     * intent finds the service's binder.
     */
    private static final String[] AUDIO_ACTIONS = {"START", "PLAY"};
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * Every start intent handed to a service, in delivery order; intents recognised as binds are
     * never added.
     */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Incremented before each delivery, so the first start command gets id 1 and later ones get 2,
     * 3 and so on, across all services.
     */
    private int startId;
    /**
     * The ShadowToast count at the last newToasts call; a higher count means a toast has appeared
     * since.
     */
    private int toastsSeen;

    /** Opens a screen the way the launcher does and lets it settle. */
    static AppHost launch(Class<? extends Activity> screen) {
        AppHost host = new AppHost();
        for (String action : AUDIO_ACTIONS) {
            // Registered before the activity is built, because setup() runs the screen's
            // lifecycle, which may bind at once, and Robolectric answers a bind only with what was
            // registered for an equal intent.
            host.bindable(new Intent("com.norrera.audio.action." + action, null, host.app, AudioService.class));
        }
        host.bindable(new Intent(host.app, AudioCacheService.class));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen);
        host.controller = Robolectric.buildActivity(screen, launcher).setup();
        host.activity = host.controller.get();
        // Lets work started during setup post its results to the main looper before the first
        // describe.
        host.settle(1500);
        return host;
    }

    /** Robolectric records bindService intents among the started ones; a bind starts nothing. */
    private boolean isBind(Intent intent) {
        // filterEquals ignores extras, so any intent with this action and component counts as a
        // bind; a PLAY intent does not match and is delivered as a start command.
        return intent.filterEquals(new Intent("com.norrera.audio.action.START", null, app, AudioService.class))
                || intent.filterEquals(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        // onBind runs once, at registration, and that binder is handed to every later bind with an
        // equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    Service service(ComponentName component) {
        try {
            // The class named by the component is the map key, so all intents naming one class
            // share one created service.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            Service service = services.get(type);
            if (service == null) {
                // create() runs the service's onCreate; the instance is then reused for every
                // later bind and start.
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and delivers started intents until millis have passed. */
    void settle(long millis) {
        // A do-while, so even settle(0) drains the looper and the start queue once.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Binds sit in the same queue as starts and must be skipped; delivering one would
                // run onStartCommand for a plain bind.
                if (isBind(started)) {
                    continue;
                }
                delivered.add(started);
                service(started.getComponent()).onStartCommand(started, 0, ++startId);
                // Idling after each delivery runs main-thread work posted by onStartCommand, and
                // any services that work starts are picked up by this same loop.
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                // The sleep gives background threads real time, as their results reach the main
                // looper only after they finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the rest of the wait dropped, so the caller
                // still sees the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or millis have passed. */
    boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any settling, so one that already holds returns at once;
        // each round settles 50 ms, so the wait can run past millis by up to one round.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(50);
        }
        return true;
    }

    int id(String name) {
        // 0 when the app has no id of that name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        // A measure and layout pass at a fixed 480x800 make the scroll take effect now, so the
        // holder for the position can be found; null still comes back when it was not laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // With no adapter there are no rows; each row is scrolled into view in turn, so a list
        // longer than one screen is read whole.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            View row = row(i);
            // A missing row or view reads as an empty string, so such a row shows as " | ".
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        return rows;
    }

    String nowPlaying() {
        return text(activity.getWindow().getDecorView(), R.id.track_title);
    }

    private static String text(View root, int id) {
        View view = root == null ? null : root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that was dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every text the open dialog shows, one per line. */
    String dialogText() {
        Dialog dialog = dialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden and gone subtrees are skipped with all their children, so their texts never
        // appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The latest toast, if one was shown since the last call. */
    List<String> newToasts() {
        List<String> toasts = new ArrayList<>();
        // Only the latest toast's text is returned even when several appeared: with 2 seen and a
        // count of 4, one entry comes back and 4 is stored.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        return toasts;
    }

    void tap(int position) {
        row(position).performClick();
    }

    void press(String name) {
        Dialog dialog = dialog();
        // "ok" and "cancel" press the open AlertDialog's positive or negative button; any other
        // name, or no such dialog, clicks the screen view whose id has that name.
        if (dialog instanceof android.support.v7.app.AlertDialog && (name.equals("ok") || name.equals("cancel"))) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(name.equals("ok") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        } else {
            activity.findViewById(id(name)).performClick();
        }
    }

    boolean menu(String name) {
        return shadowOf(activity).clickMenuItem(id(name));
    }

    /** Opens a row's context menu and picks the entry whose title holds the word. */
    boolean context(int position, String word) {
        // The fresh menu is filled by the row's own context-menu listener, as a long press would
        // fill it; the first entry whose title contains the word, ignoring case, goes to the
        // activity's onContextItemSelected.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().toLowerCase().contains(word.toLowerCase())) {
                return activity.onContextItemSelected(item);
            }
        }
        return false;
    }

    void shot(String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Same fixed 480x800 layout as row(), so every image has one size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the screen shows now. */
    String describe() {
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getTitle()).append('\n');
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            out.append("row ").append(i).append(": ").append(rows.get(i)).append('\n');
        }
        out.append("now playing: ").append(nowPlaying()).append('\n');
        String dialog = dialogText();
        if (!dialog.isEmpty()) {
            // Indents the dialog's later lines under its first.
            out.append("dialog: ").append(dialog.replace("\n", "\n        ")).append('\n');
        }
        // getNextStartedActivity removes the recorded intent, so each opened activity is reported
        // by one describe only; toasts behave alike through newToasts.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            out.append("opens: ").append(opened.getAction()).append(' ').append(opened.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        for (String toast : newToasts()) {
            out.append("toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    /** Carries out one typed input line. */
    void run(String line) throws IOException {
        // Words are split on runs of whitespace, so "tap 3" clicks row 3 and "context 1 word"
        // picks row 1's entry holding "word"; wait and shot return without the trailing settle.
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "tap": tap(Integer.parseInt(words[1])); break;
            case "press": press(words[1]); break;
            case "menu": menu(words[1]); break;
            case "context": context(Integer.parseInt(words[1]), words[2]); break;
            case "back": activity.onBackPressed(); break;
            case "wait": settle(Long.parseLong(words[1])); return;
            case "shot": shot(words[1]); return;
            default: throw new IllegalArgumentException("unknown input: " + line);
        }
        // Each action line ends with 500 ms of settling, so its effects show in the next describe.
        settle(500);
    }

    /** The station stand-in on port 8000, where the screens' arrays point; started unless it runs. */
    static Process station;

    static void startStation() throws IOException, InterruptedException {
        // If port 8000 already accepts connections, no process is started and station stays null.
        if (stationAnswers()) {
            return;
        }
        // inheritIO sends the child's output to this console; the shutdown hook destroys it if the
        // JVM exits without stopStation.
        station = new ProcessBuilder("java", "stubs/station/Station.java", "8000", "stubs/station/www").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(station::destroy));
        // Polls up to 300 times at 100 ms, about 30 s, and returns either way; no error is raised
        // if the port never opens.
        for (int i = 0; i < 300 && !stationAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    static void stopStation() throws InterruptedException {
        station.destroy();
        station.waitFor();
    }

    private static boolean stationAnswers() {
        // Any successful TCP connect counts as answering, and the socket is closed at once.
        try (java.net.Socket socket = new java.net.Socket("localhost", 8000)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The start command: java ... AppHost SCREEN INPUT_FILE (see the README). */
    public static void main(String[] args) {
        // Set before JUnitCore builds the Robolectric runner, which reads it at that point.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The sandbox loads Start anew, so the arguments travel as system properties.
        System.setProperty("norrera.screen", args[0]);
        // A missing second argument becomes an empty string, which Start takes to mean no input.
        System.setProperty("norrera.input", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when the run had no failures; traces go to stderr first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Android prepares a managed dialog each time it is shown; Robolectric's activity shadow only
     * when it creates it. This shadow does what Android does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // getDialogById is null on the first show, when the super call creates the dialog and
            // prepares it itself; later shows get onPrepareDialog here, before the dialog appears,
            // through reflection because the method is protected.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /** Runs the app under Robolectric for main. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ManagedDialogs.class)
    public static class Start {
        @SuppressWarnings("unchecked")
        @Test
        public void run() throws Exception {
            startStation();
            // Every media source reports 180000 ms (3:00) of duration and no preparation delay, so
            // any file or stream can play.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
            // The property holds a class name within com.norrera.
            AppHost host = launch((Class<? extends Activity>) Class.forName("com.norrera." + System.getProperty("norrera.screen")));
            System.out.print(host.describe());
            String input = System.getProperty("norrera.input");
            if (!input.isEmpty()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines and lines starting with # are skipped without echo; a #
                        // after leading spaces does not count.
                        if (line.trim().isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        System.out.println("> " + line);
                        host.run(line);
                        System.out.print(host.describe());
                    }
                }
            }
        }
    }
}
