/*
 * Lets the user create or edit a profile, meaning a name, an optional email and one of twelve
 * avatars, and sends it to the server through LoginProvider. onCreate prefills the form from the
 * stored user model in PelnomexApp. The name is prefilled only when the PARAM_IS_EDIT extra is
 * true. Typing in the name or email field re-runs validateForm, which enables or disables the next
 * button. Tapping the avatar opens a sliding picker, and its choice sets the avatar name and
 * drawable. The server reply arrives in onLoginResultSuccess or onLoginResultError, which restore
 * the button and then either store the returned user and leave or show an error.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.ToggleButtonGroupTableLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ProfileSetupActivity extends PelnomexBaseActivity implements ToggleButtonGroupTableLayout.OnToggleChangeListener,
        TextWatcher, TextView.OnEditorActionListener, LoginProvider.LoginResultListener {
    private static final String TAG = ProfileSetupActivity.class.getSimpleName();
    private EditText etName, etEmail, etMobNo, etRegId;
    private Button btnNext;
    private ProgressBar progressBar;
    private ToggleButtonGroupTableLayout avatarPicker;
    private ImageView ivAvatar;
    /**
     * Avatar name and drawable are set as a pair: the name is what setProfile sends and the
     * drawable is what ivAvatar shows. Both start at the first avatar when there is no stored
     * user.
     */
    private String selectedAvatarName = "svg-1";
    private int selectedAvatarId = R.drawable.svg_1;
    /**
     * True while the picker is slid into view; onBackPressed uses it to close the picker instead
     * of leaving the screen.
     */
    private boolean isAvatarPickerVisible;
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // True when the screen is opened to edit an existing profile. It decides whether the name
        // is prefilled, which usage event is sent, and whether success returns RESULT_OK or opens
        // HomeActivity.
        isEdit = getIntent().getBooleanExtra("PARAM_IS_EDIT", false);

        etName = findViewById(R.id.et_name);
        etEmail = findViewById(R.id.et_email);
        etMobNo = findViewById(R.id.et_mob_no);
        etRegId = findViewById(R.id.et_reg_id);
        // Only the name and email fields are watched, matching the only two fields validateForm
        // checks. The mobile number and registration id are never validated.
        etName.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);
        btnNext = findViewById(R.id.btn_next);
        progressBar = findViewById(R.id.progress_bar);
        avatarPicker = findViewById(R.id.tb_avatar_group);
        avatarPicker.setOnToggleChangeListener(this);
        ivAvatar = findViewById(R.id.iv_avatar);

        // Everything except the name is prefilled from the stored user even for a new profile, so
        // a new user starts with whatever avatar, email, registration id and mobile number that
        // model already holds.
        if (PelnomexApp.userModel() != null) {
            if (isEdit) {
                etName.setText(PelnomexApp.userModel().getName());
            }
            selectedAvatarName = PelnomexApp.userModel().getProfileAvatar();
            selectedAvatarId = PelnomexApp.userModel().getProfileAvatarResource();
            ivAvatar.setImageResource(selectedAvatarId);
            etEmail.setText(PelnomexApp.userModel().getEmail());
            etRegId.setText(PelnomexApp.userModel().getRegistrationId());
            etMobNo.setText(PelnomexApp.userModel().getMoNo());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageLoaded(null);
    }

    public void onAvatarClick(View view) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.CHANGE_PROFILE_AVATAR);
        showAvatarPicker();
    }

    /**
     * Does nothing unless the form is valid and a stored user exists, because the profile is saved
     * under that user's id. The registration id field is shown but never sent.
     */
    public void onDoneClick(View view) {
        if (validateForm() && PelnomexApp.userModel() != null) {
            if (isEdit) {
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_UPDATE_SUBMIT);
            } else {
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_CREATE_SUBMIT,
                        new Pair<>("loginId", PelnomexApp.userModel().getLoginId()));
            }
            String name = etName.getText().toString();
            String email = etEmail.getText().toString();
            String moNo = etMobNo.getText().toString();

            // The button stays hidden until a result callback puts it back, so the profile can't
            // be submitted a second time while the request is pending.
            btnNext.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The provider gets this activity as its LoginResultListener, which is how the reply
            // reaches the two result methods below.
            LoginProvider loginProvider = new LoginProvider(this);
            loginProvider.setProfile(PelnomexApp.userModel().getId(), name, selectedAvatarName, email, moNo);
        }
    }

    private void showAvatarPicker() {
        avatarPicker.setVisibility(View.VISIBLE);
        // Moving back to translation 0 slides the picker up into its laid-out place.
        avatarPicker.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        isAvatarPickerVisible = true;
    }

    private void hideAvatarPicker() {
        // Slides the picker down by its own height, out of view. Its visibility stays VISIBLE, so
        // only the flag records that it is closed.
        avatarPicker.animate()
                .translationY(avatarPicker.getHeight())
                .setInterpolator(new DecelerateInterpolator());
        isAvatarPickerVisible = false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker; only a press with the picker closed logs the cancel
        // event and leaves the screen.
        if (isAvatarPickerVisible) {
            hideAvatarPicker();
        } else {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_UPDATE_CANCEL);
            super.onBackPressed();
        }
    }

    @Override
    public void onToggleChange(RadioButton button) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PROFILE_AVATAR);
        // Maps the radio button to a drawable and to the name sent to the server; for example,
        // rb_svg3 gives R.drawable.svg_3 and "svg-3". An id not listed keeps the previous choice,
        // but the image is still redrawn and the picker still closes.
        switch (button.getId()) {
            case R.id.rb_svg1:
                selectedAvatarId = R.drawable.svg_1;
                selectedAvatarName = "svg-1";
                break;
            case R.id.rb_svg2:
                selectedAvatarId = R.drawable.svg_2;
                selectedAvatarName = "svg-2";
                break;
            case R.id.rb_svg3:
                selectedAvatarId = R.drawable.svg_3;
                selectedAvatarName = "svg-3";
                break;
            case R.id.rb_svg4:
                selectedAvatarId = R.drawable.svg_4;
                selectedAvatarName = "svg-4";
                break;
            case R.id.rb_svg5:
                selectedAvatarId = R.drawable.svg_5;
                selectedAvatarName = "svg-5";
                break;
            case R.id.rb_svg6:
                selectedAvatarId = R.drawable.svg_6;
                selectedAvatarName = "svg-6";
                break;
            case R.id.rb_svg7:
                selectedAvatarId = R.drawable.svg_7;
                selectedAvatarName = "svg-7";
                break;
            case R.id.rb_svg8:
                selectedAvatarId = R.drawable.svg_8;
                selectedAvatarName = "svg-8";
                break;
            case R.id.rb_svg9:
                selectedAvatarId = R.drawable.svg_9;
                selectedAvatarName = "svg-9";
                break;
            case R.id.rb_svg10:
                selectedAvatarId = R.drawable.svg_10;
                selectedAvatarName = "svg-10";
                break;
            case R.id.rb_svg11:
                selectedAvatarId = R.drawable.svg_11;
                selectedAvatarName = "svg-11";
                break;
            case R.id.rb_svg12:
                selectedAvatarId = R.drawable.svg_12;
                selectedAvatarName = "svg-12";
                break;
        }
        ivAvatar.setImageResource(selectedAvatarId);
        hideAvatarPicker();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // validateForm also sets error text, so errors appear while the user types, not only on
        // submit.
        btnNext.setEnabled(validateForm());
    }

    private boolean validateForm() {
        boolean valid = true;
        // The name must be non-blank after trimming, but the 35-character limit counts the
        // untrimmed text and sets no error. For example, a 36-character name disables the button
        // with no message shown.
        if (TextUtils.isEmpty(etName.getText().toString().trim())) {
            etName.setError("Name is required.");
            valid = false;
        } else if (etName.getText().length() > 35) {
            valid = false;
        }
        // Email is optional: an empty field passes, and only non-empty text must match
        // Patterns.EMAIL_ADDRESS. Both checks always run, so the name and email errors can show at
        // the same time.
        if (!TextUtils.isEmpty(etEmail.getText().toString()) && !Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
            etEmail.setError("Email id is invalid.");
            valid = false;
        }
        return valid;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // A valid form fires btnNext's click listener and returns false, so the default editor
        // action still runs. An invalid form returns true, which consumes the action.
        if (validateForm()) {
            btnNext.callOnClick();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onLoginResultSuccess(String userId, String message, UserModel userModel) {
        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);

        if (userModel != null) {
            // To save the auth token.
            userModel.setFirebaseAuthToken(PelnomexApp.userModel().getFirebaseAuthToken());
            userModel.setFirebaseAuthTokenOld(PelnomexApp.userModel().getFirebaseAuthTokenOld());
            PelnomexApp.setUserModel(userModel);
            // An edit returns RESULT_OK to the screen that opened this one, while a first setup
            // goes on to HomeActivity. In both cases this screen then finishes.
            if (isEdit) {
                setResult(RESULT_OK);
            } else {
                startActivity(new Intent(this, HomeActivity.class));
            }
            finish();
        } else {
            // A success call with no user model leaves the form open with the button restored, so
            // the user can submit again.
            PelnomexUtils.showToast(R.string.unable_to_setup_profile, true);
        }
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        Log.e(TAG, "onLoginResultError: " + error.toString());
        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
        // Only an error whose message is exactly "Device Offline" gets the offline alert. Any
        // other error, or one with an empty or null message, gets the generic toast; the isEmpty
        // check runs first, so equals is never called on null.
        if (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().equals("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showToast(R.string.unable_to_setup_profile, true);
        }
    }
}
