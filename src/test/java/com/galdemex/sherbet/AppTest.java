package com.galdemex.sherbet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.MainFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.evbevio.standin.ShadowVoEvbeVioSource;

/**
 * Starts com.dorlerel.MainActivity against the backend stand-in on this machine, and plays the
 * device's part: the video surface appears once the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected ActivityController<com.dorlerel.MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer().start(0);
        System.setProperty("sherbet.config.server", server.getBaseUrl() + "/config");
        System.setProperty("sherbet.ssdp.address", "127.0.0.1");
        System.setProperty("sherbet.ssdp.port", "9");
        Field instance = SherbetData.class.getDeclaredField("g_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SherbetPlayerControl.clearInstance();
        ImageCache.clearInstance();
        // The app's tasks run one at a time, as on a device, but on a worker of this test's own:
        // a request that a stopped server of an earlier test left unanswered holds up none of them.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }));
    }

    @After
    public void stopServer() {
        if (controller != null && !controller.get().isDestroyed()) {
            // the panels' refresh timers would go on into the next test
            if (MainFrame.getInstance() != null && MainFrame.getInstance().contentPanelStack() != null)
                MainFrame.getInstance().contentPanelStack().clear();
            controller.pause().stop().destroy();
        }
        ShadowVoEvbeVioSource.reset();
        server.stop();
    }

    protected void remember(String email, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_type", "Subscriber").putString("user_email", email)
                .putString("user_password", password).putBoolean("user_remember", true).commit();
    }

    protected com.dorlerel.MainActivity launch() {
        controller = Robolectric.buildActivity(com.dorlerel.MainActivity.class).setup();
        for (SurfaceView view : find(SurfaceView.class)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceCreated(holder);
        }
        return controller.get();
    }

    protected SherbetData data() {
        return SherbetData.getInstance();
    }

    /** Runs the UI thread until the condition holds, while the requests go on in the background. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("timed out waiting for " + what + " at status " + data().getStatus() + " after " + server.getRequests());
    }

    protected void waitForStatus(int status) {
        waitFor("status " + status, () -> data().getStatus() == status);
    }

    /** Lets the panel animations run out. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    protected <T extends View> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(controller.get().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The text view whose text starts with the given text, else null. */
    protected TextView text(String start) {
        for (TextView view : find(TextView.class))
            if (view.getText().toString().startsWith(start))
                return view;
        return null;
    }

    protected void waitForText(String start) {
        waitFor("text " + start, () -> text(start) != null);
    }

    /** What the screen shows, as a PNG. */
    protected void saveScreen(String path) throws java.io.IOException {
        settle();
        View screen = controller.get().getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits for the first shown view of that type. */
    protected <T extends View> T waitForView(Class<T> type) {
        waitFor(type.getSimpleName(), () -> find(type).stream().anyMatch(View::isShown));
        return find(type).stream().filter(View::isShown).findFirst().get();
    }

    protected void type(android.widget.EditText edit, String text) {
        edit.setText(text);
    }

    /** Taps the control that shows this text (a label inside a button control taps its button). */
    protected void tapText(String text) {
        waitForText(text);
        View view = text(text);
        tap(view.hasOnClickListeners() ? view : (View) view.getParent());
    }

    protected void tap(View view) {
        if (!view.performClick())
            fail("nothing took the tap on " + view);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
