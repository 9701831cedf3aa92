/*
 * First login screen: it takes a registration number or an email, depending on the app config, and
 * routes the user to the next step. In normal mode it asks for the user's role. For USER it
 * validates the id, and the login status picks the password, create-password or OTP screen,
 * passing userId and loginId on. In forget-password mode it calls forgetPassword, and that reply
 * also comes back to onLoginResultSuccess. One LoginProvider serves every request, with this
 * fragment as its listener, and loginId is kept in a field that each callback reuses.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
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

public class ValidateUserFragment extends LoginFragment implements View.OnClickListener,
        TextWatcher, TextView.OnEditorActionListener,
        LoginProvider.LoginResultListener, LoginProvider.GetRoleResultListener, LoginProvider.GetSplashUsersListener{

    private static final String TAG = "ValidateUserFragment";

    /**
     * Minimum length of a registration number, so any non-empty entry passes the check.
     */
    private static final int REG_NO_LENGTH = 1;
    private static final int TRAINING_ID_LENGTH = 7;

    private EditText etRegNo, etEmailId;
    private TextView tvInfo, tvTitle;
    private TextView tvError;

    private String loginId;
    private boolean isForgetPass;

    private LoginProvider loginProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_validate_user,container,false);
        // One provider, created once per view, carries every request from this screen. All its
        // result callbacks land on this fragment.
        loginProvider = new LoginProvider(this);
        etRegNo = view.findViewById(R.id.et_reg_no);
        etRegNo.addTextChangedListener(this);
        etRegNo.setOnEditorActionListener(this);

        etEmailId = view.findViewById(R.id.et_email_id);
        etEmailId.addTextChangedListener(this);
        etEmailId.setOnEditorActionListener(this);

        tvTitle = view.findViewById(R.id.tv_title);
        tvInfo = view.findViewById(R.id.tv_info);
        tvError = view.findViewById(R.id.tv_error);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        // Arguments may be absent when this is the first screen. isForgetPass then stays false and
        // normal login is used.
        if(getArguments() != null){
            isForgetPass = getArguments().getBoolean("isForgetPass");
        }

        if(isForgetPass){
            tvTitle.setText(R.string.title_forget_password);
            // The reset hint names email or mobile to match the field that the config makes
            // primary.
            tvInfo.setText(PelnomexApp.appConfig().isPrimaryContactEmail()? R.string.forget_pass_info_email : R.string.forget_pass_info_mobile);
            tvInfo.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.btn_next:{

                processNextAction();
                break;
            }
        }
    }

    private void processNextAction(){
        // Only the config-selected field is read. Text typed in the other field is ignored.
        loginId = PelnomexApp.appConfig().isPrimaryContactEmail() ? etEmailId.getText().toString() : etRegNo.getText().toString();

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.LOGIN_BUTTON, new Pair<>("loginId", loginId));

        startLoading();
        // Any old error is hidden before a new request starts.
        tvError.setVisibility(View.INVISIBLE);

        if(isForgetPass){
            // In reset mode the role check is skipped, and the reply is routed only by
            // onLoginResultSuccess.
            loginProvider.forgetPassword(loginId);
        }else {
            loginProvider.getRole(loginId, this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        tvError.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        btnNext.setEnabled(isValidInput());
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The IME action submits only for valid input and returns false. Otherwise it returns
        // true, which consumes the action.
        if(isValidInput()) {
            btnNext.callOnClick();
            return false;
        }else
            return true;
    }

    private boolean isValidInput(){
        // Next is enabled when the field that the config uses is valid.
        return PelnomexApp.appConfig().isPrimaryContactEmail() ? isValidEmailId() : isValidRegNo();
    }

    private boolean isValidRegNo(){
        return etRegNo.getText().length() >= REG_NO_LENGTH;
    }

    private boolean isValidEmailId(){
        String email = etEmailId.getText().toString();
        // Patterns.EMAIL_ADDRESS must match the whole string, so an empty field or one with extra
        // spaces fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onGetRoleSuccess(String role) {

        // valueOf throws IllegalArgumentException for a role string that names no UserRole
        // constant.
        LoginActivity.UserRole userRole = LoginActivity.UserRole.valueOf(role);

        switch (userRole){

            case NOT_EXIST:{
                alertUserNotExist();
                break;
            }
            case ADMIN:{
                tvError.setText(R.string.admin_not_allowed);
                tvError.setVisibility(View.VISIBLE);
                // NOT_EXIST and ADMIN end the flow here and stop loading. USER keeps loading on
                // while validateUser runs.
                stopLoading();
                break;
            }
            case USER:{
                // Reuses the loginId stored when Next was pressed. The reply arrives in
                // onLoginResultSuccess.
                loginProvider.validateUser(loginId);
                break;
            }
        }

    }

    @Override
    public void onGetRoleError(VolleyError error) {
        stopLoading();
        Log.e(TAG, "onGetRoleError: "+error.toString());
    }

    @Override
    public void onGetSplashUsersSuccess(boolean isSplashUser) {
        stopLoading();
        if (isSplashUser) {
            tvError.setText(R.string.splash_user_error);
            tvError.setVisibility(View.VISIBLE);
            // Next stays disabled until the text changes, because afterTextChanged then sets it
            // again from isValidInput.
            btnNext.setEnabled(false);
        } else {
            // A non-splash user goes on to the role check, which drives the normal flow.
            loginProvider.getRole(loginId, this);
        }
    }

    @Override
    public void onGetSplashUsersError(VolleyError error) {
        stopLoading();
        Log.e(TAG, "onGetRoleError: "+error.toString());
    }

    @Override
    public void onLoginResultSuccess(String userID, String strLoginStatus, UserModel userModel) {

        // Drops replies that arrive after the activity is gone. An empty status only stops loading.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if(TextUtils.isEmpty(strLoginStatus)){
            stopLoading();
            return;
        }

        // Loading is turned on again so it stays up while the activity switches screens. Only the
        // two error cases below stop it.
        startLoading();
        Log.d(TAG, "onLoginResultSuccess: "+strLoginStatus);

        // The bundle is built before the status is known and is used only by the three cases that
        // switch screens.
        Bundle bundle = new Bundle();
        bundle.putString("userId",userID);
        bundle.putString("loginId",loginId);

        LoginActivity.LoginStatus loginStatus = LoginActivity.LoginStatus.valueOf(strLoginStatus);

        switch (loginStatus){

            case USER_EXIST:{
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.VALIDATE_PASSSWORD, bundle);
                break;
            }
            case CREATE_PASSWORD:{
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.CREATE_PASSWORD, bundle);
                break;
            }
            case VERIFY_LOGIN_ID:{
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.VERIFY_OTP, bundle);
                break;
            }

            case INVALID_LOGIN_ID:{
                // The message names email or mobile to match the config-selected input.
                tvError.setText(PelnomexApp.appConfig().isPrimaryContactEmail() ? R.string.please_enter_valid_email : R.string.please_enter_valid_mobile_number);
                tvError.setVisibility(View.VISIBLE);
                stopLoading();
                break;
            }

            case NOT_EXIST:{
                alertUserNotExist();
                break;
            }
        }
    }

    /**
     * Shared by the role check and the login status, so both report a missing user the same way
     * and stop loading.
     */
    private void alertUserNotExist(){
        tvError.setText(R.string.not_invited_error_msg);
        tvError.setVisibility(View.VISIBLE);
        stopLoading();
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // Only loading is stopped and the error logged. The user sees no message, and Next stays
        // enabled for a retry.
        stopLoading();
        Log.e(TAG, "onLoginResultError: "+error.toString());
    }
}
