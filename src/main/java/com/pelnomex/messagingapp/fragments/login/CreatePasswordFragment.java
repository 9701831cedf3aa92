/*
 * Lets the user set a password of at least six characters, typed twice, and then signs in with it.
 * The text, focus and editor-action callbacks share the two fields and two "touched" flags: live
 * checks enable Next, and errors show on a field only once its flag is set. Clicking Next sends
 * createPassword. Its reply comes back to onLoginResultSuccess, which on success chains a login
 * with the stored password. The login reply returns to the same method and hands the user model to
 * the activity.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LoginFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class CreatePasswordFragment extends LoginFragment implements View.OnClickListener, TextWatcher,
        TextView.OnEditorActionListener, View.OnFocusChangeListener,
        LoginProvider.LoginResultListener{

    private static final String TAG = "CreatePasswordFragment";

    EditText etPassword, etConfirmPass;
    private String userId, loginId;
    private String password;

    /**
     * Set when a field first loses focus. From then on, validation errors may be drawn on that
     * field. Before that, bad input only disables Next.
     */
    boolean passFocusChanged, conPassFocusChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_password, container, false);

        etPassword = view.findViewById(R.id.et_password);
        etPassword.addTextChangedListener(this);
        etPassword.setOnEditorActionListener(this);
        etPassword.setOnFocusChangeListener(this);

        etConfirmPass = view.findViewById(R.id.et_confirm_pass);
        etConfirmPass.addTextChangedListener(this);
        etConfirmPass.setOnEditorActionListener(this);
        etConfirmPass.setOnFocusChangeListener(this);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        // Both ids must be in the arguments. The OTP and user-lookup screens put them in the
        // bundle they pass when they switch to this screen.
        userId = getArguments().getString("userId");
        loginId = getArguments().getString("loginId");

        return view;
    }

    @Override
    public void onClick(View view) {

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.CREATE_PASSWORD_SUBMIT, new Pair<>("loginId", loginId));

        // Kept in a field because the chained login and onLoginSuccess in the result callback need
        // the same password after the text box may have changed.
        password = etPassword.getText().toString();
        startLoading();
        new LoginProvider(this).createPassword(userId, password);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Next is enabled only for a password of six or more characters that matches the
        // confirmation exactly. For example, "abc123" with "abc123" enables it, while "abc123"
        // with "abc12" disables it.
        if(etPassword.getText().length() >= 6 && etPassword.getText().toString().equals(etConfirmPass.getText().toString())){
            btnNext.setEnabled(true);
            // Once both fields match, later edits can show a mismatch on the confirmation field
            // even if it never lost focus.
            conPassFocusChanged = true;
            etPassword.setError(null);
            etConfirmPass.setError(null);
        }else {
            btnNext.setEnabled(false);
        }

        String password = etPassword.getText().toString();
        String conPass = etConfirmPass.getText().toString();

        // Both checks run on every edit of either field. They only set errors and never clear
        // them, so clearing happens only in the matching branch above.
        validatePassword(password);
        validateConfirmPass(password,conPass);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        // Returning false from the password field lets the default IME action run. On the
        // confirmation field, invalid input returns true, which consumes the action so nothing is
        // submitted.
        if(etPassword.getId() == textView.getId())
            return false;

        else if(etConfirmPass.getId() == textView.getId()){

            if(etPassword.getText().length() >= 6 && etPassword.getText().toString().equals(etConfirmPass.getText().toString())){
                btnNext.callOnClick();
                return false;
            }
        }
        return true;
    }

    private void validatePassword(String pass){

        // An empty string gets the "required" message and one to five characters get the length
        // message. Valid input leaves any old error as it is.
        if(pass.length()<=0){
            showPasswordError(R.string.password_required);
        }else if(pass.length()<6){
            showPasswordError(R.string.password_must_six_characters);
        }
    }

    private void validateConfirmPass(String pass, String conPass){

        if(conPass.length()<=0){
            showConfirmPassError(R.string.password_confirm_required);
        }else if(!pass.equals(conPass)){
            showConfirmPassError(R.string.Password_not_match);
        }
    }

    private void showPasswordError(int message){
        // No error is drawn until the field has been touched, so a fresh form stays quiet while
        // the user types.
        if(passFocusChanged){
            etPassword.setError(getString(message));
        }
    }

    private void showConfirmPassError(int message){
        if(conPassFocusChanged){
            etConfirmPass.setError(getString(message));
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Only losing focus counts. Leaving a field marks it touched and validates it at once.
        if(hasFocus){
            return;
        }

        String password = etPassword.getText().toString();
        String conPass = etConfirmPass.getText().toString();

        switch (view.getId()) {
            case R.id.et_password: {
                passFocusChanged = true;
                validatePassword(password);
                break;
            }

            case R.id.et_confirm_pass:{
                conPassFocusChanged = true;
                validateConfirmPass(password,conPass);
                break;
            }
        }
    }

    @Override
    public void onLoginResultSuccess(String userID, String strLoginStatus, UserModel userModel) {

        // A null user model is taken as the createPassword reply. On SUCCESS, loading stays on
        // while login runs with this fragment as listener again, so its reply re-enters this
        // method with a model. Any other status just stops loading.
        if(userModel == null){
            LoginActivity.LoginStatus loginStatus = LoginActivity.LoginStatus.valueOf(strLoginStatus);

            if(loginStatus == LoginActivity.LoginStatus.SUCCESS){
                new LoginProvider(this).login(loginId, password);
            }else {
                stopLoading();
            }

        }else {

            stopLoading();

            // valueOf throws IllegalArgumentException for a status string that names no
            // LoginStatus constant.
            LoginActivity.LoginStatus loginStatus = LoginActivity.LoginStatus.valueOf(strLoginStatus);

            if (loginStatus == LoginActivity.LoginStatus.SUCCESS) {
                PelnomexApp.setUserModel(userModel);
                loginActivity().onLoginSuccess(userID, loginId, password, userModel.isNewUser());
            } else {
                PelnomexUtils.showToast(R.string.unable_to_login, true);
            }
        }
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // A failed request only stops loading and logs. The user sees no message, and Next keeps
        // its state so they can retry.
        stopLoading();
        Log.e(TAG, "onLoginResultError: "+error.toString());
    }
}
