/*
 * Runs the login flow as a series of fragments swapped into one container. The flow starts at user
 * validation, and changeFragment moves on to OTP, password creation or password validation, with
 * slide animations and back-stack entries. Without an app config the screen shows a toast and
 * closes at once. A location provider follows the activity lifecycle and receives the permission
 * results for its request code. onLoginSuccess stores the credentials and a logged-in flag in
 * default preferences, reloads the config and sends the FCM token. It then opens profile setup for
 * new users and the home screen for everyone else.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.login.CreatePasswordFragment;
import com.pelnomex.messagingapp.fragments.login.OTPVerifyFragment;
import com.pelnomex.messagingapp.fragments.login.ValidatePasswordFragment;
import com.pelnomex.messagingapp.fragments.login.ValidateUserFragment;
import com.pelnomex.messagingapp.providers.AppConfigProvider;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.utils.PelnomexLocationProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class LoginActivity extends PelnomexBaseActivity {
    private static final String TAG = "LoginActivity";
    private PelnomexLocationProvider mPelnomexLocationProvider;

    /**
     * Default shared preferences, assigned only when an app config exists.
     */
    private SharedPreferences sp;

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        // On this early exit, sp, fragmentManager and the location provider are all left
        // unassigned.
        if (null == PelnomexApp.appConfig()) {
            PelnomexUtils.showToast(R.string.unable_to_connect, true);
            finish();
        } else {


            sp = PreferenceManager.getDefaultSharedPreferences(this);

            fragmentManager = getSupportFragmentManager();

            setupInitialScreen();

            mPelnomexLocationProvider = new PelnomexLocationProvider(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version check runs on every resume, not only on first creation.
        versionCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPelnomexLocationProvider.onStart();
        // The page load is reported with no parameters.
        pageLoaded(null);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null checks cover an onCreate that finished early without creating the provider.
        if (null != mPelnomexLocationProvider)
            mPelnomexLocationProvider.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mPelnomexLocationProvider)
            mPelnomexLocationProvider.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1001 is passed to the location provider; results for any other code
        // are ignored.
        switch (requestCode) {
            case 1001:
                mPelnomexLocationProvider.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                break;
        }
    }

    private void setupInitialScreen() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, new ValidateUserFragment());
        // Not added to the back stack, so pressing back on this first screen leaves the activity;
        // commitAllowingStateLoss lets the commit proceed even after state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void changeFragment(LOGIN_FRAGMENT fragment, Bundle params) {
        // ValidateUserFragment is the fallback; the switch replaces it for each known step.
        Fragment mFragment = new ValidateUserFragment();

        switch (fragment) {
            case VALIDATE_USER:
                mFragment = new ValidateUserFragment();
                break;
            case VERIFY_OTP:
                mFragment = new OTPVerifyFragment();
                break;
            case CREATE_PASSWORD:
                mFragment = new CreatePasswordFragment();
                break;
            case VALIDATE_PASSSWORD:
                mFragment = new ValidatePasswordFragment();
                break;
            default:
                break;
        }
        // Arguments are attached only when given; otherwise the fragment gets none.
        if (params != null)
            mFragment.setArguments(params);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first pair animates forward moves and the second pair animates pops back to the
        // previous step.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The tag and the back-stack name are both the fragment's simple class name, for example
        // "OTPVerifyFragment" for VERIFY_OTP, so back returns to the previous step.
        fragmentTransaction.replace(R.id.fragment_container, mFragment, mFragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(mFragment.getClass().getSimpleName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void onLoginSuccess(String userId, String loginId, String password, boolean isNewUser) {

        // No listener is passed, so nothing here waits on the config load.
        AppConfigProvider provider = new AppConfigProvider(null);
        provider.loadAppConfig(getPackageName());

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userId", userId);
        editor.putString("loginId", loginId);
        editor.putString("password", password);
        editor.putBoolean("isLoggedIn", true);
        // apply updates the in-memory preferences at once, so updateFCMToken and the next screen
        // read the new values while the disk write happens later.
        editor.apply();

        updateFCMToken();

        // isNewUser selects ProfileSetupActivity, otherwise HomeActivity; finish keeps the login
        // screen out of the back stack.
        Intent homeIntent = new Intent(LoginActivity.this, isNewUser ? ProfileSetupActivity.class : HomeActivity.class);
        startActivity(homeIntent);
        finish();

    }

    private void updateFCMToken() {
        // A device id is generated on each call, not stored.
        String deviceId = PelnomexUtils.generateUUID();
        // Falls back to an empty string when no token has been saved under PARAM_FCM_TOKEN.
        String fcmToken = sp.getString("PARAM_FCM_TOKEN", "");
        // The user id comes from the app-wide user model, not from the userId passed to
        // onLoginSuccess.
        String userId = PelnomexApp.userModel().getId();

        LoginProvider mProvider = new LoginProvider(null);
        mProvider.updateFCMToken(deviceId, fcmToken, userId, false);
    }

    public enum LoginStatus {
        VERIFY_LOGIN_ID, INVALID_LOGIN_ID, CREATE_PASSWORD, USER_EXIST, INVALID_VERIFICATION_CODE, NOT_EXIST, SUCCESS, FAILED, ERROR
    }

    public enum UserRole {
        NOT_EXIST, USER, ADMIN
    }

    /**
     * Steps that changeFragment can switch to.
     */
    public enum LOGIN_FRAGMENT {
        VALIDATE_USER, VALIDATE_PASSSWORD, VERIFY_OTP, CREATE_PASSWORD
    }
}
