/*
 * Provides a base activity whose lifecycle hooks are shared by the app's screens. On each resume
 * it reinitializes the utilities, syncs server time, shows an offline alert or recreates the
 * screen once it is back online, and attaches a Firebase presence listener. When the presence id
 * stored online differs from the local user's, the user is sent to HomeActivity with a flag that
 * opens a blocking refresh dialog. That dialog logs in again with stored credentials and
 * re-attaches the listener. A counted loader dialog, back-press delegation and fullscreen toggling
 * are also offered to subclasses.
 */
package com.pelnomex.messagingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.LoaderDialogFragment;
import com.pelnomex.messagingapp.model.login.PresenceModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class PelnomexBaseActivity extends AppCompatActivity {

    private static final String TAG = PelnomexBaseActivity.class.getSimpleName();
    LoaderDialogFragment loaderFragment;
    /**
     * Set by showOfflineAlert and read in onResume to recreate the screen once the connection
     * returns; recreate runs onCreate again, which resets it to false.
     */
    private boolean isPausedForOffline;
    /**
     * Nesting count for the loader: two showLoader calls and one hideLoader leave it at 1 with the
     * dialog still visible, and the second hideLoader brings it to 0 and dismisses it.
     */
    private int loaderCount = 0;
    private AlertDialog refreshDialog;
    protected OnBackPressListener onBackPressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PelnomexUtils.initialize(this);

        isPausedForOffline = false;

        final Intent intent = getIntent();
        // Set by userPresenceListener when it redirects here after a presence mismatch.
        boolean isPresenceChanged = intent.getBooleanExtra("PARAM_IS_PRESENCE_CHANGED", false);
        if (isPresenceChanged) {
            showRefreshAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PelnomexUtils.initialize(this);
        PelnomexUtils.syncServerTime();

        // Splash and the offline screens are meant to run without a connection, so they skip this
        // check.
        if (!(this instanceof SplashActivity) && !(this instanceof OfflineGroupsActivity) && !(this instanceof OfflineContentActivity)) {
            if (!PelnomexUtils.isOnline()) {
                showOfflineAlert();
            } else if (isPausedForOffline) {
                recreate();
            }
        }

        // While the refresh dialog is up the listener stays detached, because another mismatch
        // would only try to show the dialog again.
        if (!isRefreshAlertShowing()) {
            addPresenceIdListener();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching on pause means only the resumed activity reacts to presence changes.
        removePresenceIdListener();
    }

    private void addPresenceIdListener() {
        if (PelnomexApp.appConfig() != null) {
            // Watching happens only when the config forbids multiple-device access, outside splash
            // and login, and with a user model present.
            if (!PelnomexApp.appConfig().getDialogSettings().getMultipleDeviceAccessPermission()
                    && !(this instanceof SplashActivity) && !(this instanceof LoginActivity) && PelnomexApp.userModel() != null) {
                // Removing before adding keeps a single registration when this runs again while
                // already attached, for example after a successful re-login.
                PelnomexUtils.firebaseForUserPresence(PelnomexApp.userId()).removeEventListener(userPresenceListener);
                PelnomexUtils.firebaseForUserPresence(PelnomexApp.userId()).addValueEventListener(userPresenceListener);
            }
        }
    }

    private void removePresenceIdListener() {
        PelnomexUtils.firebaseForUserPresence(PelnomexApp.userId()).removeEventListener(userPresenceListener);
    }

    private void showRefreshAlert() {

        // Guard against stacking a second dialog; the listener is detached so the dialog is not
        // triggered again while it is shown.
        if (!isRefreshAlertShowing()) {
            removePresenceIdListener();

            refreshDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.access_denied)
                    .setMessage(R.string.already_logged_in_different_device)
                    .setCancelable(false)
                    .setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showLoader();
                            loginUser(new LoginProvider.LoginResultListener() {
                                @Override
                                public void onLoginResultSuccess(String userId, String status, UserModel userModel) {
                                    hideLoader();
                                    // From here on the listener compares the online presence id
                                    // against the id in this freshly returned model.
                                    PelnomexApp.setUserModel(userModel);
                                    addPresenceIdListener();
                                }

                                @Override
                                public void onLoginResultError(VolleyError error) {
                                    hideLoader();
                                    Log.e(TAG, "onLoginResultError: Re-login Failed", error);
                                    // The button closes the dialog (here or just after), so it is
                                    // closed now and shown anew for another try.
                                    refreshDialog.dismiss();
                                    showRefreshAlert();
                                }
                            });
                        }
                    }).create();

            refreshDialog.show();
        }
    }

    private boolean isRefreshAlertShowing() {
        return refreshDialog != null && refreshDialog.isShowing();
    }

    /**
     * Compares the user's online presence node with the locally held presence id.
     */
    private ValueEventListener userPresenceListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (PelnomexApp.userModel() != null) {

                // A missing node carries no presence id to compare, so it is ignored.
                if (snapshot.getValue() == null) {
                    return;
                }

                PresenceModel presenceModelOnline = snapshot.getValue(PresenceModel.class);
                if (!PelnomexApp.userModel().getPresenceId().equals(presenceModelOnline.getPresenceId())) {

                    // HomeActivity shows the dialog itself. Other screens restart HomeActivity in
                    // a cleared task, and the extra makes its onCreate show the dialog.
                    if (PelnomexBaseActivity.this instanceof HomeActivity) {
                        PelnomexBaseActivity.this.showRefreshAlert();
                    } else {
                        final Intent refreshIntent = new Intent(PelnomexBaseActivity.this, HomeActivity.class);
                        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        refreshIntent.putExtra("PARAM_IS_PRESENCE_CHANGED", true);
                        PelnomexBaseActivity.this.startActivity(refreshIntent);

                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };

    /**
     * Credentials come from default shared preferences and are empty strings when absent; the
     * outcome reaches the caller only through the listener.
     */
    protected void loginUser(final LoginProvider.LoginResultListener listener) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String loginId = preferences.getString("loginId", "");
        String password = preferences.getString("password", "");

        LoginProvider provider = new LoginProvider(listener);
        provider.login(loginId, password);
    }

    /**
     * Restarts from SplashActivity in a new task with the back stack cleared, then finishes this
     * screen.
     */
    protected void restartAppOnCrash(boolean showMessage) {
        if (showMessage) {
            PelnomexUtils.showToast(R.string.app_crashed_info, true);
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void versionCheck() {
        // A forced update is demanded when the installed version code is below the one in the app
        // config.
        if (PelnomexUtils.currentVersionCode() < PelnomexApp.appConfig().getVersionCode()) {
            PelnomexUtils.showForceUpdateDialog();
        }
    }

    public void showLoader() {
        // The dialog is created only for the first nested call on a live activity. Resetting to 0
        // clears any negative count left by extra hides, so the increment below always yields 1
        // here.
        if (loaderCount <= 0 && !isFinishing() && !isDestroyed()) {
            loaderFragment = new LoaderDialogFragment();
            loaderFragment.setCancelable(false);
            loaderFragment.show(getSupportFragmentManager(), LoaderDialogFragment.class.getSimpleName());
            loaderCount = 0;
        }
        loaderCount++;
    }

    public void hideLoader() {
        // Dismissal happens only at exactly zero. Further hides push the count negative, and the
        // next showLoader resets it.
        loaderCount--;
        if (loaderCount == 0 && !isFinishing() && !isDestroyed()) {
            loaderFragment.dismissAllowingStateLoss();
        }
    }


    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showOfflineAlert() {
        isPausedForOffline = true;
        // Passes the stored logged-in flag, or false if it was never saved.
        PelnomexUtils.showOfflineAlert(PreferenceManager.getDefaultSharedPreferences(PelnomexBaseActivity.this).getBoolean("isLoggedIn", false));
    }

    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        this.onBackPressListener = onBackPressListener;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressListener != null) {
            // A listener returning true consumes the press; false falls through to the default
            // back behaviour.
            boolean isConsumed = onBackPressListener.onBackPressed();
            if (!isConsumed) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    void pageLoaded(Pair<String, String>... params) {
        // Reports page readiness under the concrete subclass name, such as "HomeActivity", with
        // any key/value pairs given.
        UsageHandler.eventPageReady(this.getClass().getSimpleName(), params);
    }

    public void toggleFullscreenMode(boolean isFullscreenModeActive) {

        if (isFullscreenModeActive) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }

        ViewGroup contentView = findViewById(android.R.id.content);
        // The content root fits system windows only outside fullscreen, so in fullscreen the
        // layout extends under the system bars.
        contentView.getChildAt(0).setFitsSystemWindows(!isFullscreenModeActive);

        // The bar flags are flipped rather than set, so calls must alternate: two calls with true
        // would turn immersive mode back off.
        toggleHideyBar();
    }

    // Flips hide-navigation, fullscreen and immersive-sticky flags on the decor view
    private void toggleHideyBar() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // XOR toggles each bit. A flag that is set is cleared and a cleared one is set, so three
        // toggles from a clean state turn on all three flags.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    /**
     * Implemented by screens that want first refusal on the back button.
     */
    public interface OnBackPressListener {
        boolean onBackPressed();
    }

}
