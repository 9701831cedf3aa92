package com.pelnomex.messagingapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.SplashActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pelnomex.messagingapp.app.PelnomexApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs from its manifest under Robolectric, against the backend stand-in (started and
 * reset with fresh data before each test). Network answers come on Volley's threads and are delivered on the main
 * looper, so tests wait with {@link #waitUntil}, or {@link #waitFor} where app time must pass too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
    }

    /**
     * Robolectric keeps the app's classes loaded from test to test, so the process-wide state that a real restart would
     * drop (cached config, user, selection, open database helpers) is dropped here, and requests still in flight
     * are cancelled so that their answers don't reach this test's screens during the next test.
     */
    @After
    public void dropProcessState() throws Exception {
        PelnomexApp app = PelnomexApp.getInstance();
        RequestQueue.RequestFilter all = new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        };
        app.getRequestQueue().cancelAll(all);
        app.getEventRequestQueue().cancelAll(all);
        app.getVoiceNoteReqQueue().cancelAll(all);
        // A PDF download still running would hand its file to the screens of the next test: it ends in this one.
        final CountDownLatch downloads = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                downloads.countDown();
            }
        });
        downloads.await(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[]{"com.pelnomex.messagingapp.app.PelnomexApp",
                "com.pelnomex.messagingapp.utils.greendao.PelnomexDaoOpenHelper",
                "com.pelnomex.messagingapp.utils.PelnomexUtils"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    } else if (field.getType() == long.class) {
                        field.setLong(null, 0L);
                    }
                }
            }
        }
    }

    /** Holds the app's requests, as a slow network would, until its queue is started again; returns the URLs answered. */
    public static List<String> holdNetwork() throws Exception {
        final List<String> answered = new ArrayList<>();
        RequestQueue queue = PelnomexApp.getInstance().getRequestQueue();
        queue.stop();
        // A stopped dispatcher that has not ended yet could still take a held request and fail it at once, so the
        // requests are held only once they have ended.
        Field cache = RequestQueue.class.getDeclaredField("mCacheDispatcher");
        Field network = RequestQueue.class.getDeclaredField("mDispatchers");
        cache.setAccessible(true);
        network.setAccessible(true);
        ((Thread) cache.get(queue)).join(1000);
        for (Thread dispatcher : (Thread[]) network.get(queue)) dispatcher.join(1000);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                answered.add(request.getUrl());
            }
        });
        return answered;
    }

    /** Robolectric's MediaPlayer plays any source as a 3 s clip. */
    public static void anySourcePlaysThreeSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most 15 s of real time. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for: " + what);
    }

    /** Lets app time pass on the main looper (delayed posts run), e.g. the splash timer. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a log-in as LoginActivity.onLoginSuccess does, so the next start logs in silently. */
    public static void storeLogin(String userId, String loginId, String password) {
        prefs().edit().putString("userId", userId).putString("loginId", loginId).putString("password", password)
                .putBoolean("isLoggedIn", true).commit();
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits as {@link #waitUntil} does, letting app time pass so delayed posts and layout passes run. */
    public static void waitFor(String what, final Callable<Boolean> condition) {
        waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                advance(50);
                return condition.call();
            }
        });
    }

    /** Waits for the activity that {@code from} starts (app time passing), checks its class and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent started = started(from);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return launch(cls, started);
    }

    /** The next intent {@code from} starts that names an activity (others, e.g. the location permission request, skipped). */
    public static Intent started(final Activity from) {
        final Intent[] started = new Intent[1];
        waitFor("an activity started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null && started[0].getComponent() != null;
            }
        });
        return started[0];
    }

    /** From the stored log-in through the splash to home, once its groups show. */
    public static HomeActivity startHome(String userId, String loginId, String password) {
        storeLogin(userId, loginId, password);
        SplashActivity splash = launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        HomeActivity home = next(splash, HomeActivity.class);
        waitForText(home, "Physics Basics");
        return home;
    }

    /** The card of the named group on home. */
    public static View card(HomeActivity home, String groupName) {
        RecyclerView groups = home.findViewById(R.id.rv_groups);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View card = groups.getChildAt(i);
            if (((TextView) card.findViewById(R.id.tv_grp_name)).getText().toString().equals(groupName)) return card;
        }
        throw new AssertionError("no card " + groupName);
    }

    /** Taps the card of the named group and brings up its group home. */
    public static GroupHomeActivity openGroup(HomeActivity home, String groupName) {
        card(home, groupName).findViewById(R.id.ll_group_block).performClick();
        GroupHomeActivity groupHome = next(home, GroupHomeActivity.class);
        waitForText(groupHome, groupName);
        return groupHome;
    }

    /** Writes a chat message as another member's device would. */
    public static void pushMessage(String path, String to, String by, String content) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat");
        msg.put("to", to);
        msg.put("by", by);
        msg.put("content", content);
        msg.put("timestamp", System.currentTimeMillis());
        msg.put("messageStatus", 0);
        FirebaseDatabase.getInstance().getReference(path).push().setValue(msg);
    }

    /** A shown fragment of the class, searched through the activity's fragments and theirs, once there. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForDialog(final FragmentActivity activity, final Class<T> cls) {
        final Object[] found = new Object[1];
        waitFor(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shown(activity.getSupportFragmentManager().getFragments(), cls);
                return found[0] != null;
            }
        });
        return (T) found[0];
    }

    private static Fragment shown(List<Fragment> fragments, Class<?> cls) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (cls.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null)
                return fragment;
            Fragment child = fragment.isAdded() ? shown(fragment.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /** Waits until the visible text under root holds each of the texts. */
    public static void waitForText(final View root, final String... texts) {
        waitFor("text " + Arrays.toString(texts), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String text = visibleText(root);
                for (String t : texts) {
                    if (!text.contains(t)) return false;
                }
                return true;
            }
        });
    }

    public static void waitForText(Activity activity, String... texts) {
        waitForText(activity.getWindow().getDecorView(), texts);
    }

    /** The first visible TextView under root whose text is the text, or null. */
    public static View findText(View root, String text) {
        return find(root, text, true);
    }

    /** The first visible TextView under root whose text contains the text, or null. */
    public static View findContaining(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View root, String text, boolean whole) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (whole ? shown.equals(text) : shown.contains(text)) return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, whole);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest view holding the given one (itself included) that has a click listener. */
    public static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The clickable row around the visible TextView whose text is the title. */
    public static View row(Activity activity, String title) {
        return clickable(findText(activity.getWindow().getDecorView(), title));
    }

    /** Taps the row (of the lesson plan tree or another list) that shows the title, once it shows. */
    public static void tap(Activity activity, String title) {
        waitForText(activity, title);
        row(activity, title).performClick();
        advance(300);
    }

    /** The texts of the visible TextViews (buttons included) under a view, one per line. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    public static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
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
}
