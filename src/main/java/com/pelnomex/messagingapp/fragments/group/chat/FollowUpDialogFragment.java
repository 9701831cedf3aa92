/*
 * Shows a dialog that asks for a follow-up message about one chat item, showing its name and a
 * type icon, and hands the result to a FollowUpConfirmListener. newInstance stores the ChatData as
 * JSON and the unseen member count in the arguments. onCreateView decodes the ChatData and formats
 * the title and info text with that count. The send button is enabled only while the message field
 * holds text. Sending by button or keyboard action passes the ChatData and text to the listener,
 * and cancel passes only the ChatData. The listener is kept in a field rather than the arguments,
 * so a fragment rebuilt by the framework has none and skips every callback.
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

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;

public class FollowUpDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private Button btnSend;
    private ChatData chatData;
    private FollowUpConfirmListener followUpConfirmListener;
    private EditText etMessage;
    private TextView tvTitle;

    public void setFollowUpConfirmListener(FollowUpConfirmListener followUpConfirmListener) {
        this.followUpConfirmListener = followUpConfirmListener;
    }

    /**
     * The ChatData goes in as JSON under PARAM_CHAT_DATA_JSON, which updateLessonPlanInfo decodes.
     * The count is the format argument for both the title and the info strings.
     */
    public static FollowUpDialogFragment newInstance(ChatData chatData, FollowUpConfirmListener confirmListener, int unseenMemCount) {
        FollowUpDialogFragment fragment = new FollowUpDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CHAT_DATA_JSON", chatData.toJson());
        bundle.putInt("unseenMemCount", unseenMemCount);
        fragment.setArguments(bundle);
        fragment.setFollowUpConfirmListener(confirmListener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the platform dialog title bar; the layout supplies its own
        // tv_title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_follow_up, container, false);
        // Must run before any click or editor action, because it sets the chatData field that both
        // paths hand to the listener.
        updateLessonPlanInfo(view);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.followe_up_with_member, getArguments().getInt("unseenMemCount")));
        TextView tvInfo = view.findViewById(R.id.tv_info);
        tvInfo.setText(getString(R.string.followe_up_info, getArguments().getInt("unseenMemCount")));
        etMessage = view.findViewById(R.id.et_message);
        etMessage.setOnEditorActionListener(this);
        // The watcher keeps the send button's enabled state in step with the text through
        // afterTextChanged.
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
            // Done in onStart because the dialog window exists by then. The window takes the full
            // screen width, and its height follows the content.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With both flags off, back presses and outside taps do nothing. The dialog closes
            // only through the two buttons or a keyboard action with non-empty text.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    private void updateLessonPlanInfo(View rootView) {
        chatData = ChatData.fromJson(getArguments().getString("PARAM_CHAT_DATA_JSON"));
        ((TextView) rootView.findViewById(R.id.tv_filename)).setText(chatData.getName());
        ImageView ivPicto = rootView.findViewById(R.id.iv_picto);
        // A type with no case here leaves whatever image the layout gives iv_picto.
        switch (chatData.getType()) {
            case pdf:
            case html:
                ivPicto.setImageResource(R.drawable.ic_picto_document_white);
                break;
            case image:
                ivPicto.setImageResource(R.drawable.ic_picto_image_white);
                break;
            case video:
                ivPicto.setImageResource(R.drawable.ic_picto_video_white);
                break;
            case audio:
                ivPicto.setImageResource(R.drawable.ic_picto_audio_white);
                break;
            case form:
                ivPicto.setImageResource(R.drawable.ic_picto_form_white);
                break;
            case assessment:
                ivPicto.setImageResource(R.drawable.ic_picto_assessment_white);
                break;
            case survey:
                ivPicto.setImageResource(R.drawable.ic_picto_survey_white);
                break;
        }
    }

    @Override
    public void onClick(View clickedView) {
        // The soft keyboard is hidden before dismissing, while etMessage is still attached and has
        // a window token.
        clearFocus();
        dismissAllowingStateLoss();
        // Both buttons share this handler, and the view id picks the callback. Any other id only
        // dismisses the dialog.
        int id = clickedView.getId();
        if (id == R.id.btn_cancel) {
            if (followUpConfirmListener != null) {
                followUpConfirmListener.onFollowUpCancelled(chatData);
            }
        } else if (id == R.id.btn_send) {
            if (followUpConfirmListener != null) {
                followUpConfirmListener.onFollowUpConfirmed(chatData, etMessage.getText().toString());
            }
        }
    }

    private void clearFocus() {
        if (etMessage != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
        }
    }

    public interface FollowUpConfirmListener {
        void onFollowUpConfirmed(ChatData chatData, String msgText);

        void onFollowUpCancelled(ChatData chatData);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Empty text disables send. For example, deleting "a" leaves "" and disables it, and
        // typing any one character enables it again.
        boolean enable = editable.toString().length() > 0 ? true : false;
        btnSend.setEnabled(enable);
    }

    /**
     * Any editor action, whatever its id, sends non-empty text and dismisses, returning false.
     * With empty text it returns true and sends nothing, and the dialog stays open.
     */
    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        String enteredMessage = etMessage.getText().toString();
        if (enteredMessage.length() > 0) {
            if (followUpConfirmListener != null) {
                followUpConfirmListener.onFollowUpConfirmed(chatData, enteredMessage);
            }
            dismiss();
            return false;
        }
        return true;
    }
}
