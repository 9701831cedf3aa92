/*
 * Shows the splash screen and decides whether the app opens on the login screen, profile setup or
 * home. When online, it loads the app config from the server and, if a log-in is stored, asks
 * LoginProvider to confirm the user. When offline, or when either request fails, it rebuilds the
 * config and user from the local database and navigates at once. The server results and a
 * five-second timer posted in onResume share readyToShowNextScreen as a gate: whichever arrives
 * first only sets the flag, and the second one navigates. isLogged starts from the isLoggedIn
 * preference and is cleared when the server refuses the stored log-in.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.AndroidVersionDao;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DialogSettingsDao;
import com.pelnomex.messagingapp.model.config.AndroidVersion;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.config.DialogSettings;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.AppConfigProvider;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class SplashActivity extends PelnomexBaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private SharedPreferences sp;
    private Handler mHandler;
    private boolean isLogged = false;
    private boolean readyToShowNextScreen = false;
    private LoginProvider.LoginResultListener loginResultListener = new LoginProvider.LoginResultListener() {
        @Override
        public void onLoginResultSuccess(String userId, String message, UserModel userModel) {
            // message must be the name of a LoginActivity.LoginStatus constant, because
            // Enum.valueOf throws for any other string.
            LoginActivity.LoginStatus status = LoginActivity.LoginStatus.valueOf(message);
            if (status == LoginActivity.LoginStatus.SUCCESS) {
                // The app config is loaded again with no listener, so nothing here waits on that
                // result.
                AppConfigProvider appConfigProvider = new AppConfigProvider(null);
                appConfigProvider.loadAppConfig(getPackageName());
                // The user model is stored before the gate is checked, because the timer's home
                // path requires PelnomexApp.userModel() to be non-null.
                PelnomexApp.setUserModel(userModel);
                // For example, if the log-in answers at 2 s, this only sets the flag and the timer
                // navigates at 5 s. If it answers at 7 s, the timer has already set the flag, so
                // navigation happens here.
                if (readyToShowNextScreen) {
                    navigateToHomeScreen();
                } else {
                    readyToShowNextScreen = true;
                }
            } else {
                // Refused: the timer must not take the home path with the stored user model.
                isLogged = false;
                if (readyToShowNextScreen) {
                    navigateToLoginScreen();
                } else {
                    readyToShowNextScreen = true;
                }
            }
        }

        @Override
        public void onLoginResultError(VolleyError error) {
            // The server could not confirm the stored log-in, so start as offline does.
            Log.e(TAG, "onLoginResultError: " + error.toString());
            prepareForOfflineViewing();
        }

    };
    /**
     * How long, in milliseconds, the timer waits before it takes its turn at the gate.
     */
    public static final long SPLASH_DURATION_IN_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mHandler = new Handler();
        sp = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
        // isLogged comes only from this preference; no user model is loaded until the log-in call
        // or the offline path sets one.
        isLogged = sp.getBoolean("isLoggedIn", false);
        if (PelnomexUtils.isOnline()) {
            loadAppConfig();
        } else {
            prepareForOfflineViewing();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PelnomexUtils.createNotificationChannel(SplashActivity.this);
        }
    }

    private void loadAppConfig() {
        AppConfigProvider appConfigProvider = new AppConfigProvider(new AppConfigProvider.AppConfigListener() {
            @Override
            public void onAppConfigLoaded(AppConfig appConfig) {
                // With no stored log-in there is no user to confirm, so this result takes its turn
                // at the gate on the way to the login screen.
                if (isLogged) {
                    loginUser(loginResultListener);
                } else {
                    if (readyToShowNextScreen) {
                        navigateToLoginScreen();
                    } else {
                        readyToShowNextScreen = true;
                    }
                }
            }

            @Override
            public void onAppConfigError(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error.toString());
                PelnomexUtils.showToast(R.string.unable_to_connect, true);
                prepareForOfflineViewing();
            }
        });
        appConfigProvider.loadAppConfig(getPackageName());
    }

    private void prepareForOfflineViewing() {
        // An offline start needs a cached config. The config, Android version and dialog settings
        // are each read from their row with key 1, and the last two are attached to the config
        // before it is published.
        if (PelnomexApp.getInstance().getDaoSession().getAppConfigDao().loadAll().size() > 0) {
            AppConfig appConfig = PelnomexApp.getInstance().getDaoSession().getAppConfigDao()
                    .queryBuilder().where(AppConfigDao.Properties.Key.eq(1)).unique();
            AndroidVersion androidVersion = PelnomexApp.getInstance().getDaoSession().getAndroidVersionDao()
                    .queryBuilder().where(AndroidVersionDao.Properties.Key.eq(1)).unique();
            DialogSettings dialogSettings = PelnomexApp.getInstance().getDaoSession().getDialogSettingsDao()
                    .queryBuilder().where(DialogSettingsDao.Properties.Key.eq(1)).unique();
            appConfig.setAndroidVersion(androidVersion);
            appConfig.setDialogSettings(dialogSettings);
            PelnomexApp.setAppConfig(appConfig);
            if (isLogged) {
                SharedPreferences shr = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                // The user is loaded by the stored userId. The empty-string default applies when
                // none was saved. With no stored user row there is no one to start as, so the user
                // logs in again.
                String userId = shr.getString("userId", "");
                UserModel userModel = PelnomexApp.getInstance().getDaoSession().getUserModelDao().load(userId);
                PelnomexApp.setUserModel(userModel);
                if (userModel != null) {
                    navigateToHomeScreen();
                } else {
                    navigateToLoginScreen();
                }
            } else {
                navigateToLoginScreen();
            }
        } else {
            // App config has not yet been loaded.
            PelnomexUtils.showToast(R.string.unable_to_connect, true);
            // With nothing cached there is nothing to start offline with, so the splash closes
            // without opening another screen.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancel the pending navigation to the next screen
        mHandler.removeCallbacks(navigateToNextScreenRunnable);

    }

    @Override
    protected void onStart() {
        super.onStart();
        pageLoaded(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The runnable is posted again on every resume after onPause removed it, so the
        // five-second wait restarts whenever the screen comes back.
        mHandler.postDelayed(navigateToNextScreenRunnable, SPLASH_DURATION_IN_MS);
    }

    private Runnable navigateToNextScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // The timer takes the home path only if a user model is already stored and isLogged is
            // still true; a refused log-in clears isLogged, which sends it to login instead.
            if (isLogged && PelnomexApp.userModel() != null) {
                if (readyToShowNextScreen) {
                    navigateToHomeScreen();
                } else {
                    readyToShowNextScreen = true;
                }
            } else {
                if (readyToShowNextScreen) {
                    navigateToLoginScreen();
                } else {
                    readyToShowNextScreen = true;
                }
            }
        }
    };

    private void navigateToLoginScreen() {
        finish();
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    private void navigateToHomeScreen() {
        Intent intent;
        // Needs a stored user model. A new user goes to ProfileSetupActivity first, and anyone
        // else goes to HomeActivity.
        if (PelnomexApp.userModel().isNewUser()) {
            intent = new Intent(SplashActivity.this, ProfileSetupActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, HomeActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
