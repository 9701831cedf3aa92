/*
 * Shows a dialog where the user types a join code to join a group. Submit is enabled only at six
 * characters; pressing it swaps the button for a progress bar and calls GroupProvider.joinGroup,
 * whose callbacks show a status message and restore the button. After a success, the same button
 * becomes a view-group action that dismisses the dialog and reports the join to the host
 * HomeActivity, using isSubmitSuccess and joinedBranchId. Closing reports false along with
 * whatever branch id was stored.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.Constants;

import org.json.JSONException;

public class JoinGroupDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, TextWatcher, GroupProvider.JoinGroupResultListener {
    private EditText etCode;
    private Button btnJoin;
    private ProgressBar progressBar;
    private TextView tvStatusMsg;

    /**
     * Set only on a success status; it switches the submit button from sending the code to opening
     * the joined group.
     */
    private boolean isSubmitSuccess;
    /**
     * Null until a successful join; it is passed to the host from both the view and close buttons.
     */
    private String joinedBranchId;

    public JoinGroupDialogFragment() {
        // Required empty public constructor
    }

    public static JoinGroupDialogFragment newInstance() {
        return new JoinGroupDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme, only without a title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_join_group_dialog, container, false);

        etCode = rootView.findViewById(R.id.et_code);
        // This fragment is its own watcher; only afterTextChanged does work, gating the submit
        // button.
        etCode.addTextChangedListener(this);

        progressBar = rootView.findViewById(R.id.progress_bar);
        tvStatusMsg = rootView.findViewById(R.id.tv_status_msg);

        btnJoin = rootView.findViewById(R.id.btn_submit);
        btnJoin.setOnClickListener(this);

        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart the dialog window exists; it is widened to full width while the height wraps
        // the content.
        if (getDialog() != null) {
            //noinspection ConstantConditions
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                // This is a second press after a successful join.
                if (isSubmitSuccess) {
                    dismiss();
                    ((HomeActivity) getActivity()).onJoinedGroup(joinedBranchId, true);
                } else {
                    showLoader();
                    // The code is sent exactly as typed, and this dialog receives the result
                    // through the listener.
                    final String code = etCode.getText().toString();
                    new GroupProvider().setJoinGroupResultListener(this).joinGroup(code);
                }
                break;
            case R.id.btn_close:
                dismiss();
                ((HomeActivity) getActivity()).onJoinedGroup(joinedBranchId, false);
                break;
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
        // Join codes are six characters long
        btnJoin.setEnabled(etCode.getText().length() == 6);
    }

    @Override
    public void onJoinGroupResultSuccess(Constants.JOIN_GROUP_STATUS join_group_status, String joinedBranchId) {
        // Every status shows the message and disables the button; only success enables it again.
        tvStatusMsg.setVisibility(View.VISIBLE);
        btnJoin.setEnabled(false);
        switch (join_group_status) {
            case success:
                tvStatusMsg.setText(R.string.join_group_success);
                tvStatusMsg.setTextColor(ContextCompat.getColor(tvStatusMsg.getContext(), R.color.colorPrimary));
                btnJoin.setText(R.string.view_group);
                btnJoin.setEnabled(true);
                isSubmitSuccess = true;
                this.joinedBranchId = joinedBranchId;
                break;

            case Invalid_Code:
                tvStatusMsg.setText(R.string.join_group_error_invalid_code);
                break;

            case Permission_Denied:
                tvStatusMsg.setText(R.string.join_group_error_denied);
                break;

            case User_Already_Added:
                tvStatusMsg.setText(R.string.join_group_error_already_added);
                break;

            case Branch_Limit_Exceed:
            // Both limit statuses share one message.
            case Group_Limit_Exceed:
                tvStatusMsg.setText(R.string.join_group_error_limit_reached);
                break;
        }
        // Restores the button's visibility without changing its enabled state.
        hideLoader();
    }

    @Override
    public void onJoinGroupResultError(VolleyError volleyError) {
        tvStatusMsg.setVisibility(View.VISIBLE);
        // A cause of IllegalArgumentException or JSONException is shown as an invalid code; any
        // other error is shown as a connection failure, and the button stays enabled.
        if (volleyError.getCause() instanceof IllegalArgumentException || volleyError.getCause() instanceof JSONException) {
            tvStatusMsg.setText(R.string.join_group_error_invalid_code);
        } else {
            tvStatusMsg.setText(R.string.unable_to_connect_server);
        }
        hideLoader();
    }

    /**
     * Hiding the button while the request runs keeps it from being pressed twice.
     */
    private void showLoader() {
        btnJoin.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        progressBar.setVisibility(View.GONE);
        btnJoin.setVisibility(View.VISIBLE);
    }
}
