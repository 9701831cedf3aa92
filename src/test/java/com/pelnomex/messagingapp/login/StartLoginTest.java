/*
 * Drives the app from its launcher through start-up routing, log-in by password or by one-time
 * code, profile set-up and edit, the other-device dialog, the forced update dialog and device
 * registration. Each test checks its outcome against the activity started next, the stored
 * preferences and the records BackendServer holds. A test stores or clears a log-in, launches
 * SplashActivity with the launcher intent and lets the splash time pass. The log-in tests then
 * walk the fragments of LoginActivity's container with current and submit, which wait for the
 * expected fragment and its view before typing and pressing Next. The helpers wait by polling a
 * condition, so a step can finish some time after the action that starts it.
 */
package com.pelnomex.messagingapp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelnomex.messagingapp.AppTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.activities.ProfileSetupActivity;
import com.pelnomex.messagingapp.activities.SplashActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.login.CreatePasswordFragment;
import com.pelnomex.messagingapp.fragments.login.OTPVerifyFragment;
import com.pelnomex.messagingapp.fragments.login.ValidatePasswordFragment;
import com.pelnomex.messagingapp.fragments.login.ValidateUserFragment;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.services.FbaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, log-in and profile (jobs S1-S7), each from the launcher against the backend stand-in.
 */
public class StartLoginTest extends AppTest {

    /** S1: new install to log-in, stored log-in to home (refused one to log-in), user without a name to profile set-up, offline start. */
    @Test
    public void startRoutes() throws Exception {
        // The order matters: each storeLogin replaces the stored account before the next launch,
        // so the three starts check log-in, set-up and home in turn.
        assertEquals(LoginActivity.class.getName(), startedFrom(startApp()));
        storeLogin("usr5", "noname@example.com", "secret5");
        assertEquals(ProfileSetupActivity.class.getName(), startedFrom(startApp()));
        storeLogin("usr1", "learner@example.com", "secret1");
        assertEquals(HomeActivity.class.getName(), startedFrom(startApp()));

        // The password was changed on the backend: the refusal, come before the timer, leads to log-in.
        storeLogin("usr1", "learner@example.com", "oldpass");
        // The splash is launched without advancing time, so its timer has not fired yet; the
        // refusal has to be handled first, and only then does the splash time pass.
        final SplashActivity splash = launch(SplashActivity.class, launcher());
        // readyToShowNextScreen is private, so it is read by reflection; setAccessible must come
        // before getBoolean, or the read throws IllegalAccessException.
        final Field ready = SplashActivity.class.getDeclaredField("readyToShowNextScreen");
        ready.setAccessible(true);
        waitUntil("the refused log-in", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ready.getBoolean(splash);
            }
        });
        // Time is advanced only after the flag is set, so the screen started here is the one
        // chosen after the refusal.
        advance(SplashActivity.SPLASH_DURATION_IN_MS);
        assertEquals(LoginActivity.class.getName(), startedFrom(splash));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; the old password stored above is
        // not refused, and the start reaches home with usr1, whose user was stored by the earlier
        // online start.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The started activity is read straight from the shadow with no splash time advanced, so
        // the offline route has already started home by the time launch returns.
        assertEquals(HomeActivity.class.getName(), shadowOf(launch(SplashActivity.class, launcher())).getNextStartedActivity().getComponent().getClassName());
        assertEquals("usr1", PelnomexApp.userModel().getId());
    }

    /** S1: a stored log-in with no stored user starts offline at log-in; one the server cannot confirm starts as offline does. */
    @Test
    public void storedLoginOffline() throws Exception {
        // One start runs with nothing stored, before storeLogin, so no user has been saved yet
        // when the offline launch follows.
        startedFrom(startApp());
        storeLogin("usr1", "learner@example.com", "secret1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back before the online start below.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, with a stored log-in but no user saved by an earlier online start, the splash
        // routes to log-in.
        assertEquals(LoginActivity.class.getName(), startedFrom(launch(SplashActivity.class, launcher())));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Online, the start reaches home and stores the user that the failing case below relies
        // on.
        assertEquals(HomeActivity.class.getName(), startedFrom(startApp()));
        // The settings now name a domain that cannot be reached, so the log-in that follows them fails.
        BackendServer.store("config").put("domainUrl", "unreachable.example");
        // The log-in fails against the unreachable domain, yet with the user stored by the
        // previous start the app routes to home, as an offline start would.
        assertEquals(HomeActivity.class.getName(), startedFrom(launch(SplashActivity.class, launcher())));
    }

    /** S2: a wrong password shows the error; the right one logs in and reaches home. */
    @Test
    public void loginWithPassword() throws Exception {
        // The user-id step comes first; submit waits for its fragment before typing.
        LoginActivity login = toLogin();
        submit(login, ValidateUserFragment.class, R.id.et_email_id, "learner@example.com");
        // The returned fragment is kept so that the error view checked next belongs to the
        // password step that got the wrong password.
        Fragment password = submit(login, ValidatePasswordFragment.class, R.id.et_password, "wrong12");
        assertEquals(View.VISIBLE, waitVisible(password, R.id.tv_error).getVisibility());
        assertEquals(login.getString(R.string.wrong_password), text(password, R.id.tv_error));

        // submit waits for ValidatePasswordFragment again, so the retry uses the same password
        // step after the error.
        submit(login, ValidatePasswordFragment.class, R.id.et_password, "secret1");
        assertEquals(HomeActivity.class.getName(), startedFrom(login));
        // After success, the log-in state and the user id are both written to the preferences that
        // prefs returns.
        assertTrue(prefs().getBoolean("isLoggedIn", false));
        assertEquals("usr1", prefs().getString("userId", null));
    }

    /** S3: first log-in by OTP (wrong code refused, resend), password created, then logged in; forgot password likewise. */
    @Test
    public void otpAndCreatePassword() throws Exception {
        LoginActivity login = toLogin();
        submit(login, ValidateUserFragment.class, R.id.et_email_id, "newbie@example.com");
        // This id has no password yet, so it goes to the OTP step instead of the password step;
        // current waits for that step so that lastOtp reads the code sent for usr4.
        current(login, OTPVerifyFragment.class);
        String firstOtp = BackendServer.lastOtp("usr4");
        // The code submitted is whichever of the two fixed codes the sent one is not, so it always
        // differs from the sent code and the wrong-code path is taken.
        Fragment otp = submit(login, OTPVerifyFragment.class, R.id.et_otp, firstOtp.equals("000000") ? "111111" : "000000");
        assertEquals(login.getString(R.string.invalid_otp), text(waitVisible(otp, R.id.tv_error)));

        // Resending replaces the code on the backend; the error view then shows the sent message,
        // and the new code must differ from the first.
        otp.getView().findViewById(R.id.btn_resent_otp).performClick();
        waitText(otp, R.id.tv_error, login.getString(R.string.otp_has_been_sent));
        assertNotEquals(firstOtp, BackendServer.lastOtp("usr4"));
        // The latest code leads on to CreatePasswordFragment, which createPassword waits for.
        submit(login, OTPVerifyFragment.class, R.id.et_otp, BackendServer.lastOtp("usr4"));
        createPassword(login, "newpass1");
        // After the password is created, this new user lands on profile set-up rather than home.
        assertEquals(ProfileSetupActivity.class.getName(), startedFrom(login));
        assertEquals("usr4", PelnomexApp.userModel().getId());

        // Forgotten password: from the password screen back to the id screen, then the same OTP road.
        prefs().edit().clear().commit();
        // The preferences were cleared just above, so this start routes to log-in again instead of
        // reusing usr4's stored log-in.
        login = toLogin();
        submit(login, ValidateUserFragment.class, R.id.et_email_id, "learner@example.com");
        // Forget-password returns to ValidateUserFragment with the forget title instead of opening
        // a new screen.
        current(login, ValidatePasswordFragment.class).getView().findViewById(R.id.btn_forget_pass).performClick();
        Fragment forget = current(login, ValidateUserFragment.class);
        assertEquals(login.getString(R.string.title_forget_password), text(forget, R.id.tv_title));
        // From the forget flow the same id goes to the OTP step, even though usr1 has a password.
        submit(login, ValidateUserFragment.class, R.id.et_email_id, "learner@example.com");
        current(login, OTPVerifyFragment.class);
        submit(login, OTPVerifyFragment.class, R.id.et_otp, BackendServer.lastOtp("usr1"));
        createPassword(login, "changed1");
        assertEquals(HomeActivity.class.getName(), startedFrom(login));
        // The new password replaces the stored one in the preferences.
        assertEquals("changed1", prefs().getString("password", null));
    }

    /** S4: profile set-up with an avatar, then an edit from home that keeps it. */
    @Test
    public void profileSetupAndEdit() throws Exception {
        storeLogin("usr5", "noname@example.com", "secret5");
        // next gives the ProfileSetupActivity started from the splash, so its form fields can be
        // filled.
        ProfileSetupActivity profile = next(startApp(), ProfileSetupActivity.class);
        ((EditText) profile.findViewById(R.id.et_name)).setText("Nora Named");
        // Tapping the avatar opens the avatar choices; the fourth radio button is then picked,
        // which the backend records as svg-4.
        profile.findViewById(R.id.iv_avatar).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tb_avatar_group).getVisibility());
        profile.findViewById(R.id.rb_svg4).performClick();
        profile.findViewById(R.id.btn_next).performClick();
        HomeActivity home = next(profile, HomeActivity.class);
        // The profile sent to the backend is read back from its profiles store by user id.
        JSONObject sent = BackendServer.store("profiles").getJSONObject("usr5");
        assertEquals("Nora Named", sent.getString("name"));
        assertEquals("svg-4", sent.getString("profileAvatar"));

        // The edit is reached from home's menu, and the form must open already filled with the
        // saved name.
        shadowOf(home).clickMenuItem(R.id.action_edit_profile);
        final ProfileSetupActivity edit = next(home, ProfileSetupActivity.class);
        assertEquals("Nora Named", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_name)).setText("Nora Edited");
        edit.findViewById(R.id.btn_next).performClick();
        // The edit screen finishes itself on success, so the test waits for it to finish before
        // checking the result code and the stored profile.
        waitUntil("the edit to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        sent = BackendServer.store("profiles").getJSONObject("usr5");
        assertEquals("Nora Edited", sent.getString("name"));
        // The avatar was not touched in the edit, yet it must still be sent unchanged.
        assertEquals("svg-4", sent.getString("profileAvatar"));
    }

    /** S5: a log-in on another device shows the dialog on home; refresh logs in again. */
    @Test
    public void presenceOnOtherDevice() throws Exception {
        storeLogin("usr1", "learner@example.com", "secret1");
        HomeActivity home = next(startApp(), HomeActivity.class);
        // Kept to tell the original presence apart from the one the refresh brings.
        final String firstPresence = PelnomexApp.userModel().getPresenceId();

        // A second log-in for the same account, made outside the app's screens, stands in for a
        // log-in on another device.
        new LoginProvider(null).login("learner@example.com", "secret1");
        // waitDialog takes the last showing dialog with this message, since a loader's dialog may
        // also be shown.
        Dialog failed = waitDialog(home.getString(R.string.already_logged_in_different_device));
        // Refresh without a connection fails; the dialog comes back for another try.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With the network removed, the refresh started by the positive button fails, and a new
        // dialog with the same message must come up.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((AlertDialog) failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the failing refresh time to run before the network comes back.
        advance(100);
        shadowOf(cm).setActiveNetworkInfo(network);
        final Dialog dialog = waitDialog(home.getString(R.string.already_logged_in_different_device));
        // The retry must show a new dialog, and the first one must already be closed.
        assertTrue(dialog != failed && !failed.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A changed presence id on the user shows that the refresh logged in again.
        waitUntil("the new presence", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !firstPresence.equals(PelnomexApp.userModel().getPresenceId());
            }
        });
        // The new presence id must be the one the backend holds for usr1.
        assertEquals(BackendServer.store("presence").getString("usr1"), PelnomexApp.userModel().getPresenceId());
        assertTrue(!dialog.isShowing());
    }

    /** S6: a server version above the build's forces the update dialog on log-in. */
    @Test
    public void forcedUpdate() throws Exception {
        // Setting androidVersion.versionCode to 2 in the backend config puts the server above the
        // build, so the build's own version code must be below 2 for this test to hold.
        BackendServer.store("config").getJSONObject("androidVersion").put("versionCode", 2);
        toLogin();
        // The start reached by toLogin reads the config, and the update dialog is found by its
        // message.
        Dialog dialog = waitDialog(RuntimeEnvironment.getApplication().getString(R.string.update_alert_msg));
        assertTrue(dialog.isShowing());
    }

    /** S7: the push token and device id reach the backend after log-in. */
    @Test
    public void deviceAndTokenRegistered() throws Exception {
        // The token reaches the messaging service before log-in, so the app must keep it until
        // log-in and then send it with the device.
        Robolectric.setupService(FbaseMessagingService.class).onNewToken("token-s7");
        LoginActivity login = toLogin();
        submit(login, ValidateUserFragment.class, R.id.et_email_id, "learner@example.com");
        submit(login, ValidatePasswordFragment.class, R.id.et_password, "secret1");
        // The started activity is read only to know that log-in finished; registration can come
        // later, hence the wait.
        startedFrom(login);
        waitUntil("the device registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BackendServer.store("devices").length() > 0;
            }
        });
        // Only the first device record is checked, because the store is keyed by an id the test
        // does not know.
        Iterator<String> ids = BackendServer.store("devices").keys();
        JSONObject device = BackendServer.store("devices").getJSONObject(ids.next());
        // The appId on the device record must match the app id kept in the preferences.
        assertEquals(prefs().getString("PARAM_APP_ID", null), device.getString("appId"));
        assertEquals("token-s7", device.getString("fcmToken"));
        assertEquals("usr1", device.getString("userId"));
    }

    /**
     * Resolves the app's launcher intent through the package manager, so every launch goes through
     * the same entry a home screen would use.
     */
    private static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches the app and lets the splash time pass. */
    private static SplashActivity startApp() {
        SplashActivity splash = launch(SplashActivity.class, launcher());
        // Advancing by SPLASH_DURATION_IN_MS lets the splash timer fire, so the splash starts its
        // next screen.
        advance(SplashActivity.SPLASH_DURATION_IN_MS);
        return splash;
    }

    /**
     * Relies on no log-in being stored, since a stored one makes the splash route elsewhere.
     */
    private static LoginActivity toLogin() {
        return next(startApp(), LoginActivity.class);
    }

    /** The class name of the activity that from starts, once it starts one. */
    private static String startedFrom(Activity from) {
        return started(from).getComponent().getClassName();
    }

    /** Waits until the log-in screen shows a fragment of the class, with its view. */
    private static <T extends Fragment> T current(final LoginActivity login, final Class<T> cls) {
        // A one-element array lets the anonymous Callable hand out the fragment it found, because
        // captured locals must be final.
        final Fragment[] found = new Fragment[1];
        waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Both the class and a created view are required, because callers reach into
                // getView at once.
                return cls.isInstance(found[0]) && found[0].getView() != null;
            }
        });
        return cls.cast(found[0]);
    }

    /** Types the value into the field of the current step and presses Next. */
    private static Fragment submit(LoginActivity login, Class<? extends Fragment> cls, int field, String value) {
        Fragment fragment = current(login, cls);
        ((EditText) fragment.getView().findViewById(field)).setText(value);
        View next = fragment.getView().findViewById(R.id.btn_next);
        // Next must be enabled after typing; if it is disabled, the typed input was not accepted
        // and the test stops here.
        assertTrue(next.isEnabled());
        next.performClick();
        return fragment;
    }

    private static void createPassword(LoginActivity login, String password) {
        // The first field is filled directly; submit then fills the confirmation with the same
        // password and presses Next.
        Fragment create = current(login, CreatePasswordFragment.class);
        ((EditText) create.getView().findViewById(R.id.et_password)).setText(password);
        submit(login, CreatePasswordFragment.class, R.id.et_confirm_pass, password);
    }

    private static String text(Fragment fragment, int id) {
        return text((TextView) fragment.getView().findViewById(id));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static TextView waitVisible(Fragment fragment, int id) {
        // The view is looked up once; the poll re-reads only its visibility.
        final TextView view = fragment.getView().findViewById(id);
        waitUntil("view visible", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
        return view;
    }

    private static void waitText(Fragment fragment, int id, final String text) {
        final TextView view = fragment.getView().findViewById(id);
        waitUntil("text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both visibility and the exact text are required, since the same view showed the
                // invalid-code error before the sent message.
                return view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString());
            }
        });
    }

    /** Waits for a showing dialog whose message is the text (a loader's dialog may have come after it). */
    private static Dialog waitDialog(final String message) {
        final Dialog[] found = new Dialog[1];
        waitUntil("dialog " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every shown dialog is scanned and the last match wins, so a newer dialog with
                // the same message replaces an older one still in the list.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // Dialogs that are no longer showing are skipped, so a dismissed dialog with
                    // the same text never matches.
                    TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(android.R.id.message) : null;
                    if (text != null && message.equals(text.getText().toString())) found[0] = dialog;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
