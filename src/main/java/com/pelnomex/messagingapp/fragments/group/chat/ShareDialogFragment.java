/*
 * Shows a dialog that previews a shared item, with its name and a type icon, and takes an optional
 * message to send with it. newInstance stores the item as JSON in the arguments, and the item is
 * decoded again when the view is built. The send button follows whether the message is empty.
 * Send, cancel and an editor action on a non-empty message all hide the keyboard, dismiss the
 * dialog and report the item to the listener. The listener is kept only in a field, not in the
 * arguments, and every callback is skipped while it is null.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.model.group.LPMeta;

public class ShareDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private LPMeta               lpMeta;
    private ShareConfirmListener shareConfirmListener;
    private EditText             etMessage;
    private Button               btnSend;

    public ShareDialogFragment() { }

    public void setShareConfirmListener(final ShareConfirmListener shareConfirmListener) {
        this.shareConfirmListener = shareConfirmListener;
    }

    /**
     * lpMeta must be non-null because it is serialized at once. The listener may be null, in which
     * case both outcomes pass unreported.
     */
    public static ShareDialogFragment newInstance(final LPMeta lpMeta, final ShareConfirmListener listener) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle bundle = new Bundle();
        // The key must match the one read in updateLessonPlanInfo, which decodes the item again
        // from this string.
        bundle.putString("PARAM_LP_META", lpMeta.toJson());

        fragment.setArguments(bundle);
        fragment.setShareConfirmListener(listener);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero theme keeps the default dialog theme and only drops the title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_share, container, false);

        // This runs before the views below are looked up, so lpMeta is set before any click or
        // editor action can read it.
        updateLessonPlanInfo(view);

        etMessage = view.findViewById(R.id.et_message);
        etMessage.setOnEditorActionListener(this);
        etMessage.addTextChangedListener(this);

        btnSend = view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // The window is sized here because it exists only once the dialog is started. That
            // gives full width and height that wraps the content.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The back key and touches outside do not dismiss the dialog, so it ends through the
            // buttons or an editor action, which report an outcome.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    private void updateLessonPlanInfo(final View view) {
        // getArguments is assumed non-null, which holds when the fragment comes from newInstance.
        lpMeta = LPMeta.fromJson(getArguments().getString("PARAM_LP_META"));

        TextView textView = view.findViewById(R.id.tv_filename);
        textView.setText(lpMeta.getName());

        ImageView ivPicto = view.findViewById(R.id.iv_picto);
        switch (lpMeta.getLpType()) {
            case DOCUMENT:
                ivPicto.setImageResource(R.drawable.ic_picto_document_white);
                break;
            case IMAGE:
                ivPicto.setImageResource(R.drawable.ic_picto_image_white);
                break;
            case VIDEO:
                ivPicto.setImageResource(R.drawable.ic_picto_video_white);
                break;
            case FORM:
                ivPicto.setImageResource(R.drawable.ic_picto_form_white);
                break;
            case ASSESSMENT:
                ivPicto.setImageResource(R.drawable.ic_picto_assessment_white);
                break;
            case SURVEY:
                ivPicto.setImageResource(R.drawable.ic_picto_survey_white);
                break;
            // For other types the icon keeps whatever the layout gives it.
            default:
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        // The keyboard is hidden and the dialog dismissed before the id is checked, so any click
        // closes the dialog even if the view matches neither id. Dismissing allowing state loss
        // avoids the failure a normal dismiss raises after the activity has saved its state.
        clearFocus();
        dismissAllowingStateLoss();

        final int id = view.getId();

        if (id == R.id.btn_send) {
            if (shareConfirmListener != null) {
                // The message is read after dismissal, which still works because etMessage keeps
                // its text.
                shareConfirmListener.onLessonPlanShared(lpMeta, etMessage.getText().toString());
            }
        } else if (id == R.id.btn_cancel) {
            if (shareConfirmListener != null) {
                shareConfirmListener.onLessonPlanShareCancelled(lpMeta);
            }
        }
    }

    private void clearFocus() {
        // etMessage is null before onCreateView, and the activity is null once the fragment is
        // detached. In both cases there is no keyboard to hide.
        if (etMessage != null && getActivity() != null) {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Typing "a" makes the length 1 and enables send. Deleting back to "" gives length 0 and
        // disables it. The state before the first edit comes from the layout.
        boolean isEnabled = s.toString().length() > 0;
        btnSend.setEnabled(isEnabled);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // With a non-empty message any editor action closes the dialog as send does, shares the
        // message and returns false, so default handling continues. On empty text the action is
        // consumed.
        final String message = etMessage.getText().toString();
        if (message.length() > 0) {
            clearFocus();
            dismissAllowingStateLoss();
            if (shareConfirmListener != null) {
                shareConfirmListener.onLessonPlanShared(lpMeta, message);
            }
            return false;
        }
        return true;
    }

    public interface ShareConfirmListener {
        void onLessonPlanShared(final LPMeta lpMeta, final String subText);
        void onLessonPlanShareCancelled(final LPMeta lpMeta);
    }
}
