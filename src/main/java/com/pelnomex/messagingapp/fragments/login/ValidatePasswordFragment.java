/*
 * Signs in an existing user whose login id was found, by sending the id and the typed password to
 * login. Success stores the returned user model app-wide and hands the credentials to the
 * activity. A FAILED status reveals the inline error, and any other status shows a toast. A
 * forget-password link sends the user back to the lookup screen in reset mode.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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

public class ValidatePasswordFragment extends LoginFragment implements View.OnClickListener,
        TextWatcher, TextView.OnEditorActionListener, LoginProvider.LoginResultListener{

    private static final String TAG = "ValidatePasswordFragment";

    EditText etPassword;
    private Button btnForgetPass;
    TextView tvError;
    private String loginId;

    /**
     * Captured at click time so the success callback passes the exact submitted password to
     * onLoginSuccess.
     */
    private String password;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_validate_password,container,false);
        etPassword = view.findViewById(R.id.et_password);
        etPassword.addTextChangedListener(this);
        etPassword.setOnEditorActionListener(this);

        btnForgetPass = view.findViewById(R.id.btn_forget_pass);
        // Html.fromHtml renders any markup inside the string resource, so the link text can carry
        // formatting.
        btnForgetPass.setText(Html.fromHtml(getString(R.string.forget_password)));
        btnForgetPass.setOnClickListener(this);

        tvError = view.findViewById(R.id.tv_error);

        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        // Only loginId is read. The userId that the lookup screen also passes is ignored here, and
        // the one in the login reply is used instead.
        loginId = getArguments().getString("loginId");

        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.btn_next:{

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PASSWORD_SUBMIT, new Pair<>("loginId", loginId));
                startLoading();
                password = etPassword.getText().toString();
                new LoginProvider(this).login(loginId, password);
                break;
            }

            case R.id.btn_forget_pass:{

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.FORGET_PASSWORD, new Pair<>("loginId", loginId));
                Bundle bundle = new Bundle();
                // ValidateUserFragment reads this flag and switches to reset mode, changing its
                // title and info text and calling forgetPassword instead of getRole.
                bundle.putBoolean("isForgetPass",true);
                loginActivity().changeFragment(LoginActivity.LOGIN_FRAGMENT.VALIDATE_USER, bundle);
                break;
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Any edit hides the "wrong password" message. INVISIBLE keeps its space, so the layout
        // does not jump.
        tvError.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Next needs at least six characters, the same minimum that password creation enforces.
        boolean isValidPassword = etPassword.getText().length()>=6;
        btnNext.setEnabled(isValidPassword);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Six or more characters submit on the IME action and return false. Shorter input returns
        // true, which consumes the action.
        if(textView.getText().length() >= 6) {
            btnNext.callOnClick();
            return false;
        }else
            return true;
    }

    @Override
    public void onLoginResultSuccess(String userID, String strLoginStatus, UserModel userModel) {

        // Replies after the activity is gone are dropped, and loading is left as is. An empty
        // status only stops loading.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }

        stopLoading();
        if(TextUtils.isEmpty(strLoginStatus)){
            return;
        }
        // valueOf throws IllegalArgumentException for a non-empty status that names no LoginStatus
        // constant.
        LoginActivity.LoginStatus loginStatus = LoginActivity.LoginStatus.valueOf(strLoginStatus);

        if(loginStatus == LoginActivity.LoginStatus.SUCCESS){
            // The model is stored before onLoginSuccess so the app-wide user is set by the time
            // the activity acts on the login.
            PelnomexApp.setUserModel(userModel);
            loginActivity().onLoginSuccess(userID, loginId, password, userModel.isNewUser());
        }
        else if(loginStatus == LoginActivity.LoginStatus.FAILED)
            tvError.setVisibility(View.VISIBLE);
        else
            PelnomexUtils.showToast(R.string.unable_to_login,true);
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        // Network failure only stops loading and logs. The user sees no message.
        stopLoading();
        Log.e(TAG, "onLoginResultError: "+error.toString());
    }
}
