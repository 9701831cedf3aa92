/*
 * Checks a six-character one-time code sent for a login id and moves on to password creation once
 * the code is accepted. Submit and resend both send requests through a new LoginProvider with this
 * fragment as listener. Their replies share onLoginResultSuccess, where the status picks between
 * showing a message and switching screens. userId and loginId come from the fragment arguments and
 * are passed on unchanged.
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
import com.pelnomex.messagingapp.fragments.base.LoginFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;

public class OTPVerifyFragment extends LoginFragment implements View.OnClickListener, TextWatcher,
        TextView.OnEditorActionListener, LoginProvider.LoginResultListener{

    private static final String TAG = "OTPVerifyFragment";

    private EditText etOTP;
    private TextView tvPhoneNo;
    private TextView tvError;


    private String userId, loginId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_otpverify, container, false);

        // The arguments must carry both ids. The user-lookup screen supplies them when it routes
        // here on VERIFY_LOGIN_ID.
        userId = getArguments().getString("userId");
        loginId = getArguments().getString("loginId");

        tvError = view.findViewById(R.id.tv_error);

        etOTP = view.findViewById(R.id.et_otp);
        etOTP.addTextChangedListener(this);
        etOTP.setOnEditorActionListener(this);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        view.findViewById(R.id.btn_resent_otp).setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onClick(View view) {

        // Any click first hides the message view, so an old "invalid code" or "code sent" note
        // does not outlive the next request.
        tvError.setVisibility(View.GONE);

        switch (view.getId()) {
            case R.id.btn_next: {

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.OTP_SUBMIT, new Pair<>("loginId", loginId));

                String stringOTP = etOTP.getText().toString();
                startLoading();
                // The code is sent as typed. Only the length check in afterTextChanged gates it,
                // so any six characters are accepted here.
                new LoginProvider(this).validateOTP(userId, stringOTP);
                break;
            }

            case R.id.btn_resent_otp: {

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.RESEND_OTP, new Pair<>("loginId", loginId));
                startLoading();
                // Resend keeps the entered code. Its reply is expected back as VERIFY_LOGIN_ID,
                // which shows the "sent" note.
                new LoginProvider(this).resendOTP(userId);
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Next is enabled only at exactly six characters. Both five and seven disable it.
        boolean enable = etOTP.getText().length() == 6;
        btnNext.setEnabled(enable);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // With a six-character code the IME action submits it and returns false. Otherwise it
        // returns true, which consumes the action.
        if(textView.getText().length() == 6) {
            btnNext.callOnClick();
            return false;
        }else
            return true;
    }

    @Override
    public void onLoginResultSuccess(String userID, String strLoginStatus, UserModel userModel) {

        // Loading stops before the status is read, so it is off for every status, including those
        // the switch ignores.
        stopLoading();

        LoginActivity.LoginStatus loginStatus = LoginActivity.LoginStatus.valueOf(strLoginStatus);

        switch (loginStatus){

            case VERIFY_LOGIN_ID:{
                // The message view is reused for this non-error note.
                tvError.setText(R.string.otp_has_been_sent);
                tvError.setVisibility(View.VISIBLE);
                break;
            }

            case INVALID_VERIFICATION_CODE:{
                tvError.setText(R.string.invalid_otp);
                tvError.setVisibility(View.VISIBLE);
                break;

            }
            case CREATE_PASSWORD:{
                // Carries the same ids forward so the password screen can create the password for
                // this user and then log in with loginId.
                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);
                bundle.putString("loginId", loginId);
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.CREATE_PASSWORD, bundle);
                break;
            }
        }
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // Only loading is stopped and the error logged. The user sees no message.
        stopLoading();
        Log.e(TAG, "onLoginResultError: "+error.toString());
    }
}
