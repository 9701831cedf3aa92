/*
 * Shows one chat's messages from a Firebase Realtime Database location and lets the user send text
 * or attachments to it. onCreateView reads the chat ids and flags from the arguments and builds
 * the list and input controls. It then registers this fragment as child listener on a query for
 * the last loadMsgCount messages by key. onPause removes that listener and onResume registers it
 * again, which replays the query's existing children. Each added or changed message that is
 * visible to this user goes into ChatMsgAdapter. Background tasks then mark unread incoming
 * messages as seen and read each message's seen count back into the adapter. Outgoing messages are
 * pushed to the same reference; an attachment message is pushed first, and its key goes to
 * ChatProvider for the upload.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.adapters.ChatMsgAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.providers.ChatProvider;
import com.pelnomex.messagingapp.providers.UnreadCountProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.AsyncTaskCompat;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

public class ChatDetailFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener,
                                ChildEventListener, ChatMsgAdapter.OnChatItemClickListner,
                                ChatActivity.OnChatFileAttachedListner {

    private static final String TAG = ChatDetailFragment.class.getSimpleName();

    private RecyclerView recyclerViewChat;
    private LinearLayoutManager layout;
    private ChatMsgAdapter chatMsgAdapter;

    private EditText etMessage;
    private ImageButton ibtnAttach, ibtnSend, ibtnScrollToBottom;

    private DatabaseReference chatFbaseDbRef;
    private String chatId, groupId, toUserId;
    /**
     * When false, onViewCreated hides the whole sending block.
     */
    private boolean canMsg;
    /**
     * Set only when a listener was actually removed, so onResume registers again only after a
     * pause. The first resume after creation does not add a second listener on top of the one from
     * setupFirebaseDatabases.
     */
    private boolean isPaused;
    /**
     * At least 50, raised to the unread count so every unread message is in the first load.
     */
    private int loadMsgCount = 50;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_detail, container, false);

        // Everything below runs only when both a user model and a group exist. Otherwise the bare
        // view is returned, chatFbaseDbRef stays null, and the null checks in the lifecycle
        // methods skip the database work.
        if (PelnomexApp.userModel() != null && chatActivity().groupModel() != null) {
            ImageView ivAvatar = view.findViewById(R.id.iv_user_avatar);
            ivAvatar.setImageResource(PelnomexApp.userModel().getProfileAvatarResource());

            chatId = getArguments().getString("PARAM_CHAT_ID");
            toUserId = getArguments().getString("PARAM_CHAT_TO_USER_ID");
            canMsg = getArguments().getBoolean("PARAM_CHAT_CAN_MSG");
            groupId = chatActivity().groupModel().getId();
            int unreadCount = getArguments().getInt("unreadCount");
            // Example: 120 unread loads 120 messages; 7 unread loads 50.
            loadMsgCount = unreadCount >= 50 ? unreadCount : 50;

            recyclerViewChat = view.findViewById(R.id.rv_chat_msgs);
            layout = new LinearLayoutManager(container.getContext());
            // Stacking from the end keeps a short conversation at the bottom, next to the input.
            layout.setStackFromEnd(true);
            recyclerViewChat.setLayoutManager(layout);
            chatMsgAdapter = new ChatMsgAdapter(this,
                    chatActivity().groupModel(), PelnomexUtils.isGroupChat(chatId));
            recyclerViewChat.setAdapter(chatMsgAdapter);
            recyclerViewChat.addOnScrollListener(scrollListener);

            ibtnAttach = view.findViewById(R.id.ibtn_attach);
            ibtnAttach.setOnClickListener(onAttachClick);

            ibtnSend = view.findViewById(R.id.ibtn_send);
            ibtnSend.setOnClickListener(onSendClick);

            ibtnScrollToBottom = view.findViewById(R.id.ibtn_scroll_to_bottom);
            ibtnScrollToBottom.setOnClickListener(onScrollClick);

            // Send starts unclickable; afterTextChanged switches it as text appears or disappears.
            ibtnSend.setClickable(false);

            etMessage = view.findViewById(R.id.et_message);
            etMessage.setOnEditorActionListener(this);
            etMessage.addTextChangedListener(this);

            // Must come after the adapter exists, because registering the listener delivers
            // existing messages straight into it.
            setupFirebaseDatabases();
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so canMsg is already read. If setup was skipped, canMsg is
        // still false and the block is hidden.
        if(!canMsg)
            view.findViewById(R.id.rl_sending_block).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (chatFbaseDbRef != null) {
            // Marks the pause so onResume knows the listener has to be registered again.
            isPaused = true;
            chatFbaseDbRef.removeEventListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPaused && chatFbaseDbRef != null) {
            // Registering again delivers the last loadMsgCount messages as onChildAdded calls once
            // more.
            loadChatMsgs();
        }
        isPaused = false;
        // The chat's unread count is reset on every resume, using a fresh provider each time.
        UnreadCountProvider countProvider = new UnreadCountProvider(chatActivity());
        countProvider.resetCount(groupId, chatId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (chatFbaseDbRef != null) {
            chatFbaseDbRef.removeEventListener(this);
        }
        if (chatMsgAdapter != null)
            chatMsgAdapter.reset();
    }

    private void setupFirebaseDatabases(){
        // With no activity, or one that is finishing, no reference is made and chatFbaseDbRef
        // stays null.
        if(getActivity() == null || getActivity().isFinishing())
            return;

        chatFbaseDbRef = PelnomexUtils.firebaseForChatMessages(groupId, chatId);

        loadChatMsgs();
    }

    private void loadChatMsgs(){
        // Push keys sort by creation time, so ordering by key and keeping the last loadMsgCount
        // gives the newest messages.
        chatFbaseDbRef.orderByKey().limitToLast(loadMsgCount).addChildEventListener(this);
    }

    private void scrollToEnd() {
        recyclerViewChat.smoothScrollToPosition(chatMsgAdapter.getItemCount() - 1);
    }

    private void showHideScrollButton(boolean showEnd){
        // showEnd true, meaning the list is already at the bottom, hides the button.
        ibtnScrollToBottom.setVisibility(showEnd ? View.GONE: View.VISIBLE);
    }

    @Override
    public void onChatFileAttached(String filePath, String message, ChatActivity.ATTACHMENT_TYPE type) {
        // The message is written first so its generated key exists. The upload is then tied to
        // that key together with the same ChatData.
        ChatData chatData = buildChatData(type, filePath);
        String messageId = sendMessage(message, Constants.FBASE_CHAT_TYPE.attachment, chatData);
        new ChatProvider().uploadFile(type, filePath, messageId,
                groupId, chatId, chatData, message);
    }

    /**
     * Maps the attachment kind to a data type. The default is image from the amazon source, named
     * after the file. Example: DOCUMENT with "/sdcard/a/report.pdf" gives name "report.pdf", type
     * pdf, not marked uploaded. YOUTUBE instead stores the given string as the path with an empty
     * name, and marks it uploaded because nothing is sent.
     */
    private ChatData buildChatData(ChatActivity.ATTACHMENT_TYPE type, String filePath){
        File uploadFile = new File(filePath);
        Constants.CHAT_DATA_TYPE chatDataType = Constants.CHAT_DATA_TYPE.image;
        Constants.CHAT_DATA_SOURCE_TYPE sourceType = Constants.CHAT_DATA_SOURCE_TYPE.amazon;
        String fileName = uploadFile.getName();

        switch (type) {
            case DOCUMENT:
                chatDataType = Constants.CHAT_DATA_TYPE.pdf;
                break;
            case IMAGE:
                chatDataType = Constants.CHAT_DATA_TYPE.image;
                break;
            case VIDEO:
                chatDataType = Constants.CHAT_DATA_TYPE.video;
                break;
            case AUDIO:
                chatDataType = Constants.CHAT_DATA_TYPE.audio;
                break;
            case YOUTUBE:
                chatDataType = Constants.CHAT_DATA_TYPE.video;
                sourceType = Constants.CHAT_DATA_SOURCE_TYPE.youtube;
                fileName = "";
                break;
        }

        ChatData chatData = new ChatData(fileName, chatDataType, sourceType);
        if(type == ChatActivity.ATTACHMENT_TYPE.YOUTUBE) {
            chatData.setPath(filePath);
            chatData.setIsUploaded(true);
        }
        return chatData;
    }

    private String sendMessage(String content, Constants.FBASE_CHAT_TYPE chatType, ChatData chatData){
        ChatMsg msg = new ChatMsg(chatType, toUserId, PelnomexApp.userModel().getId(), content);
        if(chatData != null) {
            msg.insertChatData(chatData);
        }

        // push() makes the child and its key locally; the key is returned at once, without waiting
        // for setValue to reach the server.
        DatabaseReference msgRef = chatFbaseDbRef.push();
        msgRef.setValue(msg);
        // Only text messages log a usage event here; attachment messages skip it.
        if(chatData == null) {
            UsageHandler.eventCommunication(UsageHandler.COMM_EVENT_TITLE.NEW_MESSAGE_CREATED, new Pair<>("chatId", chatId),
                    new Pair<>("messageId", msgRef.getKey()), new Pair<>("groupId", groupId),
                    new Pair<>("messageText", content), new Pair<>("source", "compose"),
                    new Pair<>("luType", ""), new Pair<>("luNid", ""));
        }
        return msgRef.getKey();
    }

    private View.OnClickListener onAttachClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(chatActivity() != null){
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_ICON,
                        new Pair<>("groupId", groupId), new Pair<>("chatId", chatId));
                chatActivity().showAttachmentScreen(ChatDetailFragment.this);
            }
        }
    };

    private View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Whitespace-only input is not sent, but accepted text is sent untrimmed.
            if(etMessage.getText().toString().trim().length() > 0){
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.SEND_MESSAGE,
                        new Pair<>("groupId", groupId), new Pair<>("chatId", chatId));
                sendMessage(etMessage.getText().toString(), Constants.FBASE_CHAT_TYPE.chat, null);
                etMessage.setText("");
            }
        }
    };

    private View.OnClickListener onScrollClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scrollToEnd();
        }
    };

    private ChatActivity chatActivity(){
        // Returns null while the fragment is not attached.
        return (ChatActivity)getActivity();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastPos = layout.findLastVisibleItemPosition();
            // Example: with 40 items and item 39 the last one visible, atEnd is true and the
            // button is hidden.
            boolean atEnd = lastPos == chatMsgAdapter.getItemCount() - 1;
            showHideScrollButton(atEnd);
        }
    };

    // ********* FIREBASE DATABASE EVENT HANDLERS ********** //

    @Override
    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        String key = dataSnapshot.getKey();
        ChatMsg msg = dataSnapshot.getValue(ChatMsg.class);

        // Entries that lack a type or sender are skipped.
        if((msg.getType() != null) && (msg.getBy() != null)){

            if(!msg.isVisibleToMe())
                return;

            chatMsgAdapter.insertMsg(key, msg);
            // Children arrive in key order, so the subtitle ends up showing the time of the newest
            // message.
            chatActivity().setSubTitle(String.format(getString(R.string.last_msg_at), msg.getMsgTime()));
            // Only messages from others with status 1 get a seen timestamp written.
            if(!msg.isFromMe() && (msg.getMessageStatus() == 1)){
                AsyncTaskCompat.executeParallel(new UpdateSeenTimestampTask(key, msg.getRootChatId(), msg.getRootMessageId()));
            }
            // The seen count is fetched for every shown message, including the user's own.
            AsyncTaskCompat.executeParallel(new GetNoOfSeenTask(key));

            // Each arrival scrolls to the end and hides the activity's loader.
            scrollToEnd();
            chatActivity().hideLoader();
        }
    }

    @Override
    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        String key = dataSnapshot.getKey();
        ChatMsg msg = dataSnapshot.getValue(ChatMsg.class);

        if((msg.getType() != null) && (msg.getBy() != null)) {
            if(!msg.isVisibleToMe())
                return;

            // A changed message is replaced in place, with no scroll or subtitle change.
            chatMsgAdapter.updateMsg(key, msg);
            if (!msg.isFromMe() && (msg.getMessageStatus() == 1)) {
                AsyncTaskCompat.executeParallel(new UpdateSeenTimestampTask(key, msg.getRootChatId(), msg.getRootMessageId()));
            }
            AsyncTaskCompat.executeParallel(new GetNoOfSeenTask(key));
        }
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
    }

    // ***************** ENDS ****************** //

    // ************ TEXTWATCHER IMPLEMENTATION ***************** //

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any character, even a space, enables the button; onSendClick still refuses
        // whitespace-only text.
        if(etMessage.getText().length() > 0) {
            ibtnSend.setClickable(true);
            ibtnSend.setImageResource(R.drawable.ic_picto_send);
        } else {
            ibtnSend.setClickable(false);
            ibtnSend.setImageResource(R.drawable.ic_picto_send_disabled);
        }
    }


    // ************ ONEDITOR ACTION LISTENER ***************** //

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // A null event, as from an IME action button, is left unhandled. Every non-null event is
        // consumed, and only an Enter key-down sends.
        if(keyEvent == null)
            return false;

        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
            if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                // Passing null is fine because onSendClick ignores its view.
                onSendClick.onClick(null);
            }
        }
        return true;
    }

    @Override
    public void onChatDataClick(String messageId, ChatData chatData, View view, boolean shouldShowOptions) {
        // Requests with options always go through; plain opens only for content that is uploaded
        // and not failed.
        if(shouldShowOptions || (
                (chatActivity() != null) &&
                !chatData.isFailed() &&
                chatData.isUploaded()))
            chatActivity().showChatContent(messageId, chatData, shouldShowOptions);
    }

    @Override
    public void onChatFileTrendClick(ChatData chatData) {
        if(chatActivity() != null){
            chatActivity().showChatFileTrendFragment(chatData);
        }
    }

    @Override
    public void onChatMsgInfoClick(String messageId, String chatId) {
        if(chatActivity() != null) {
            chatActivity().showChatMsgInfoFragment(messageId, chatId);
        }
    }

    private class UpdateSeenTimestampTask extends AsyncTask<Void, Void, Void> {

        private String msgId;
        private String rootChatid;
        private String rootMessageId;

        public UpdateSeenTimestampTask(String messageId,String rootChatId, String rootMessageId){
            msgId = messageId;
            this.rootChatid = rootChatId;
            this.rootMessageId = rootMessageId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // doInBackground only registers a one-time read on the user's seen record for this
            // message; the result arrives later through the callback.
            DatabaseReference timeRef = PelnomexUtils.firebaseForSeenTimestampUpdate(PelnomexApp.userId(), msgId);
            timeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The timestamp is written and the read event logged only while no
                    // seenTimestamp exists, so a later read does not overwrite it.
                    // ServerValue.TIMESTAMP is filled in by the server.
                    if(dataSnapshot.getValue() == null || !dataSnapshot.hasChild("seenTimestamp")) {
                        dataSnapshot.getRef().child("seenTimestamp").setValue(ServerValue.TIMESTAMP);
                        UsageHandler.eventCommunication(UsageHandler.COMM_EVENT_TITLE.MESSAGE_READ,
                                new Pair<>("groupId", groupId), new Pair<>("chatId", chatId),
                                new Pair<>("messageId", msgId), new Pair<>("rootChatId", rootChatid),
                                new Pair<>("rootMessageId", rootMessageId));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            return null;
        }
    }

    private class GetNoOfSeenTask extends AsyncTask<Void, Void, Void> {
        String msgId;

        public GetNoOfSeenTask(String messageId){
            msgId = messageId;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // The group's seen counter for this message; a missing value counts as 0 before the
            // adapter is updated.
            DatabaseReference seenCountRef = PelnomexUtils.firebaseForChatMsgSeenCount(groupId, msgId);
            seenCountRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    int seenCount = 0;
                    if(dataSnapshot.getValue() != null)
                        seenCount = dataSnapshot.getValue(Integer.class);
                    chatMsgAdapter.updateMsgSeenCount(msgId, seenCount);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

            return null;
        }
    }
}
