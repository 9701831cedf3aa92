/*
 * Shows one chat in a ChatDetailFragment and hosts the attachment sheets that fragment opens. An
 * in-app launch carries a title, icon and ids and uses the group already selected in PelnomexApp.
 * A launch from a notification carries only ids, so the screen logs in if needed, then loads the
 * group, then its members, and only then builds the fragment arguments. The group is shared
 * through PelnomexApp's selected group model and saved in the instance state as JSON. For
 * attachments, showAttachmentScreen stores a listener, a type sheet leads to a picker sheet, the
 * picker gets a file, recording or YouTube link, and Send hands path, message and type to that
 * listener.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.fragments.group.chat.ChatDetailFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UnreadCountProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendesk.belvedere.Belvedere;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.belvedere.BelvedereSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * The activity is its own login, single-group and member-profile listener, so the notification
 * path runs as a chain of callbacks on this instance: login, then group, then members.
 */
public class ChatActivity extends PelnomexBaseActivity implements LoginProvider.LoginResultListener, GroupProvider.SingleGroupResultListener, GroupProvider.MemberProfileResultListener {
    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Null on the notification path until onSingleGroupResultSuccess runs; the same object is also
     * set as PelnomexApp's selected group.
     */
    private GroupModel mGroupModel;
    /**
     * The first dialog picks the attachment type and the second picks the file or link; each
     * dismiss listener sets its field back to null.
     */
    private BottomSheetDialog mAttachBottomSheetDialog, mPickerBottomSheetDialog;
    /**
     * Behavior of whichever sheet was built last, since showAttachmentScreen and
     * showFilePickerScreen both overwrite it; updateViewForUploadFile expands that sheet.
     */
    private BottomSheetBehavior mDialogBehavior;
    /**
     * True when the launch intent lacks PARAM_CHAT_TITLE or a later intent carries chatId; it
     * decides whether back navigation rebuilds the group home screen.
     */
    private boolean isFromFCM;

    private ImageView ivAvatar;
    private TextView tvTitle, tvCaption;
    /**
     * These picker-sheet views are bound again by each setupPickerSheet call, so they always refer
     * to the latest picker sheet.
     */
    private TextView tvAttachError, tvAttachFilename;
    private RadioGroup rgType;
    private EditText etYTUrl, etAttachMessage;
    private Button btnUpload, btnSend;

    /**
     * Built when Upload is pressed, for the current type; onActivityResult ignores picker result
     * codes while it is null.
     */
    private Belvedere belvedere;
    private Dialog audioSourceDialog;
    /**
     * Type handled by the open picker sheet; a video sheet starts as YOUTUBE, and dismissing the
     * sheet sets it back to null.
     */
    private ATTACHMENT_TYPE currentSelection;
    /**
     * Absolute path of the chosen file; an empty string means no file is chosen, and
     * clearFileSelection restores that state.
     */
    private String selectedFilePath = "";
    private OnChatFileAttachedListner onChatFileAttachedListner;
    private ChatDetailFragment mChatDetailFragment;
    private String chatId, groupId;
    /**
     * Read from the notification extra unreadCount and passed on to the fragment under the same
     * key.
     */
    private int unseenCount;
    /**
     * Set once a failed group load has gone back through login, so that a second failure closes
     * the screen instead of logging in again.
     */
    private boolean isGroupLoadRetried;


    /**
     * Cancels the notification for the chat on screen (id 1000, tag built from groupId and
     * chatId) and clears the unread count ChatFcmReceiver has just raised for it. It is registered
     * only between onResume and onPause, so it acts only while the chat is visible.
     */
    private BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = PelnomexUtils.generateNotifTag(groupId, chatId);
            PelnomexUtils.cancelNotification(ChatActivity.this, 1000, tag);
            new UnreadCountProvider(ChatActivity.this).resetCount(groupId, chatId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore group data saved with the instance state
        if (savedInstanceState != null) {
            // Restoring from the saved JSON also puts the group back into PelnomexApp, so code
            // that reads the selected group sees it again after the activity is recreated.
            mGroupModel = GroupModel.fromJson(savedInstanceState.getString("PARAM_GROUP_DATA_JSON"));
            if (mGroupModel != null) PelnomexApp.setSelectedGroupModel(mGroupModel);
        } else {
            // On a fresh start the group is the one the previous screen selected.
            mGroupModel = PelnomexApp.getSelectedGroupModel();
        }

        // Only in-app launches set PARAM_CHAT_TITLE; any intent without it is read as a
        // notification launch whose extras are groupId, chatId and unreadCount.
        isFromFCM = !getIntent().hasExtra("PARAM_CHAT_TITLE");
        // Only the in-app path needs the group up front, because the notification path loads it
        // over the network.
        if (!isFromFCM && mGroupModel == null) {
            restartAppOnCrash(true);
        }

        setContentView(R.layout.activity_chat);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The header views are bound before either load path runs, since loadChatScreen and
        // onMemberProfileResultSuccess both write into them.
        ivAvatar = findViewById(R.id.iv_avatar);
        tvTitle = findViewById(R.id.tv_title);
        tvCaption = findViewById(R.id.tv_sub_title);

        // The in-app path builds the fragment at once from the intent extras, while the
        // notification path shows a loader and builds it only after the group and its members
        // arrive.
        if (isFromFCM) loadChatScreenFromFCM();
        else loadChatScreen();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the getIntent calls in loadChatScreenFromFCM read the new extras; an
        // intent without chatId replaces the stored intent but leaves the current chat on screen.
        setIntent(intent);
        if (getIntent().hasExtra("chatId")) {
            isFromFCM = true;
            loadChatScreenFromFCM();
        }
    }



    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // If the group has not been kept locally yet, the app-wide selection is used; the value is
        // stored as a JSON string and read back with getString in onCreate.
        super.onSaveInstanceState(outState);
        if (mGroupModel == null)
            mGroupModel = PelnomexApp.getSelectedGroupModel();
        if (mGroupModel != null)
            outState.putSerializable("PARAM_GROUP_DATA_JSON", mGroupModel.toJson());
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens for this action on the local broadcast manager only while the
        // screen is resumed.
        IntentFilter filter = new IntentFilter("com.ebook.messagingapp.OPEN_CHAT");
        filter.setPriority(1);
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        if (isFromFCM) {
            // While the group is still loading on the notification path, back presses are ignored.
            if (mGroupModel == null) return;

            // A notification launch has no group screen beneath it, so one is started with the
            // group JSON and PARAM_IS_FROM_FCM before this screen finishes.
            Intent intent = new Intent(this, GroupHomeActivity.class);
            intent.putExtra("PARAM_GROUP_DATA_JSON", mGroupModel.toJson());
            intent.putExtra("PARAM_IS_FROM_FCM", true);
            startActivity(intent);

            finish();
        } else
            super.onBackPressed();
    }

    private void loadChatScreen() {
        // The icon falls back to picto_group_chat when the launch gives none.
        ivAvatar.setImageResource(getIntent().getIntExtra("PARAM_CHAT_ICON", R.drawable.picto_group_chat));
        tvTitle.setText(getIntent().getStringExtra("PARAM_CHAT_TITLE"));

        // getExtras is non-null here, because this path runs only when the intent has
        // PARAM_CHAT_TITLE.
        groupId = getIntent().getExtras().getString("PARAM_GROUP_ID");
        chatId = getIntent().getExtras().getString("PARAM_CHAT_ID");
        // The whole extras bundle goes to the fragment below, so the fragment reads the same
        // PARAM_ keys the launching screen set.
        PelnomexUtils.cancelChatNotification(ChatActivity.this, groupId, chatId);

        loadChatFragment(getIntent().getExtras());
    }

    private void loadChatScreenFromFCM() {
        groupId = getIntent().getExtras().getString("groupId");
        chatId = getIntent().getExtras().getString("chatId");
        // getInt returns 0 when the notification carries no unreadCount.
        unseenCount = getIntent().getExtras().getInt("unreadCount");
        // Reset for each notification intent, so every new chat opened this way gets its own
        // single login retry.
        isGroupLoadRetried = false;

        PelnomexUtils.cancelChatNotification(ChatActivity.this, groupId, chatId);

        showLoader();
        // With a user model already present the group loads directly; otherwise
        // onLoginResultSuccess loads it after login.
        if (PelnomexApp.userModel() != null)
            new GroupProvider()
                    .setSingleGroupResultListener(this)
                    .loadSingleGroup(PelnomexApp.userId(), groupId);
        else
            loginUser(this);
    }

    @Override
    public void onLoginResultSuccess(String userId, String status, UserModel userModel) {
        // status must be the name of a LoginStatus constant, since valueOf throws
        // IllegalArgumentException for any other string.
        if (LoginActivity.LoginStatus.valueOf(status) == LoginActivity.LoginStatus.SUCCESS) {
            PelnomexApp.setUserModel(userModel);

            new GroupProvider()
                    .setSingleGroupResultListener(this)
                    .loadSingleGroup(PelnomexApp.userId(), groupId);
        } else {
            closeAppIfLoadDataFailed();
        }
    }

    @Override
    public void onLoginResultError(VolleyError error) {
        error.printStackTrace();
        closeAppIfLoadDataFailed();
    }

    /**
     * The common end for any failure in the login, group and members chain: a toast, then only
     * this activity finishes.
     */
    private void closeAppIfLoadDataFailed() {
        PelnomexUtils.showToast(R.string.load_data_error, true);
        finish();
    }

    @Override
    public void onSingleGroupResultSuccess(GroupModel groupModel) {
        // The fresh group replaces any older copy, both here and in PelnomexApp, before its
        // members load.
        mGroupModel = groupModel;
        PelnomexApp.setSelectedGroupModel(groupModel);

        // onStart logs the page only when mGroupModel is set, so on the notification path the
        // first page event is sent here, once the group id is known.
        pageLoaded(new Pair<>("groupId", mGroupModel.getId()),
                new Pair<>("chatId", chatId));

        // The members request is sent only after the group arrives, because it needs the group id
        // and its admin list.
        new GroupProvider()
                .setMemberProfileResultListener(this)
                .loadGroupMembers(mGroupModel.getId(), true);
    }

    @Override
    public void onSingleGroupResultError(VolleyError error) {
        error.printStackTrace();
        // A failed group load goes back through login once, which loads the group again on
        // success or closes the screen through closeAppIfLoadDataFailed on failure. A second
        // failed load closes the screen as well.
        if (isGroupLoadRetried) {
            closeAppIfLoadDataFailed();
        } else {
            isGroupLoadRetried = true;
            loginUser(this);
        }
    }

    @Override
    public void onMemberProfileResultSuccess(HashMap<String, UserModel> membersMap) {

        // marking as admin
        for (Map.Entry<String, UserModel> entry : membersMap.entrySet()) {
            // A member is an admin when its map key appears in the group's admin array; for
            // example, admins {"u1"} with members u1 and u2 marks u1 as admin and u2 as not.
            boolean isAdmin = Arrays.asList(groupModel().getAdmins()).contains(entry.getKey());
            entry.getValue().setAdmin(isAdmin);
        }

        mGroupModel.setMembers(membersMap);
        // The current user's admin flag is copied onto the shared user model, which
        // showChatContent later reads when it routes content.
        boolean isAdmin = groupModel().isUserAdmin();
        PelnomexApp.userModel().setAdmin(isAdmin);
        PelnomexApp.setSelectedGroupModel(mGroupModel);

        String toUserId;
        String title = "";
        int drawableId = R.drawable.svg_1;
        boolean canMsg = true;
        // The other user's id is derived from chatId and is used only for one-to-one chats and the
        // bundle below.
        toUserId = PelnomexUtils.getUserIdFromChatId(chatId);
        // Header and send rights come from two facts: for a group chat, a broadcast group shows
        // the messages title and only admins may write, while other groups show the group chat
        // title and everyone may write. For a one-to-one chat in a broadcast group, an admin sees
        // the member and a non-admin sees the help entry. If the member is missing, the title
        // stays empty and the icon stays svg_1.
        if (PelnomexUtils.isGroupChat(chatId)) {
            // is group chat
            title = mGroupModel.isBroadCastGroup() ? getString(R.string.messages) : getString(R.string.group_chat);
            drawableId = mGroupModel.isBroadCastGroup() ? R.drawable.picto_messages : R.drawable.picto_group_chat;
            // For example, a non-admin in a broadcast group chat gets canMsg false, while the same
            // user in an ordinary group chat gets true.
            canMsg = mGroupModel.isBroadCastGroup() ? isAdmin : true;
        } else {
            if (mGroupModel.isBroadCastGroup()) {
                if (isAdmin) {
                    UserModel userModel = mGroupModel.getMember(toUserId);
                    if (userModel != null) {
                        title = userModel.getName();
                        drawableId = userModel.getProfileAvatarResource();
                    }
                } else {
                    title = getString(R.string.ask_question);
                    drawableId = R.drawable.picto_help;
                }
            } else {
                UserModel userModel = mGroupModel.getMember(toUserId);
                if (userModel != null) {
                    title = userModel.getName();
                    drawableId = userModel.getProfileAvatarResource();
                }
            }
        }

        ivAvatar.setImageResource(drawableId);
        tvTitle.setText(title);

        // Chats whose id starts with ex_ go to the fixed recipient expertHelp instead of the id
        // parsed from chatId.
        if (chatId.startsWith("ex_")) toUserId = "expertHelp";

        // finally load the chat
        Bundle bundle = new Bundle();
        // This path sets only these four keys, while the in-app path passes every launch extra.
        bundle.putString("PARAM_CHAT_ID", chatId);
        bundle.putString("PARAM_CHAT_TO_USER_ID", toUserId);
        bundle.putBoolean("PARAM_CHAT_CAN_MSG", canMsg);
        bundle.putInt("unreadCount", unseenCount);

        loadChatFragment(bundle);
    }

    @Override
    public void onMemberProfileResultError(VolleyError error) {
        error.printStackTrace();
        closeAppIfLoadDataFailed();
    }

    @Override
    protected void onStart() {
        // Logs a page event each time the screen becomes visible, but only once the group is
        // known.
        super.onStart();
        if (mGroupModel != null)
            pageLoaded(
                    new Pair<>("groupId", mGroupModel.getId()),
                    new Pair<>("chatId", chatId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These public setters let the fragment change the header; the null checks skip calls made
     * before onCreate has bound the views.
     */
    public void setTitle(String title) {
        if (tvTitle != null) tvTitle.setText(title);
    }

    /**
     * The subtitle stays hidden until non-empty text arrives; null or empty input leaves the
     * current state unchanged.
     */
    public void setSubTitle(String subTitle) {
        if (tvCaption != null && subTitle != null && !subTitle.isEmpty()) {
            tvCaption.setVisibility(View.VISIBLE);
            tvCaption.setText(subTitle);
        }
    }

    public void setAvatar(int res) {
        if (ivAvatar != null) {
            ivAvatar.setImageResource(res);
            // The background is removed so that only the given image shows.
            ivAvatar.setBackground(null);
        }
    }

    // load initial chat fragment
    private void loadChatFragment(Bundle bundle) {
        // Each call replaces the fragment with a new instance, so a new notification intent swaps
        // in a fresh chat instead of reusing the old one.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        mChatDetailFragment = new ChatDetailFragment();
        mChatDetailFragment.setArguments(bundle);

        transaction.replace(R.id.fragment_container, mChatDetailFragment, ChatDetailFragment.class.getSimpleName());
        // commitAllowingStateLoss does not throw when this runs from a network callback after the
        // state was saved; the transaction is skipped once the activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) transaction.commitAllowingStateLoss();
    }


    /**
     * Both methods show the same AnalyticsInfoFragment dialog under one tag: this one for a piece
     * of content, the next for one message in a chat.
     */
    public void showChatFileTrendFragment(ChatData chatData) {
        AnalyticsInfoFragment fragment = AnalyticsInfoFragment.newInstance(chatData);
        fragment.show(getSupportFragmentManager(), AnalyticsInfoFragment.class.getSimpleName());
    }

    public void showChatMsgInfoFragment(String msgId, String chatId) {
        AnalyticsInfoFragment fragment = AnalyticsInfoFragment.newInstance(msgId, chatId);
        fragment.show(getSupportFragmentManager(), AnalyticsInfoFragment.class.getSimpleName());
    }

    /**
     * Content is routed by type after the click event: a PDF-upload assessment or survey opens a
     * web view from a fetched URL, any other assessment or survey opens AssmtActivity, other
     * content allowed for the user's role opens ChatContentActivity, and anything else shows a
     * toast.
     */
    public void showChatContent(String msgId, ChatData chatData, boolean isShare) {
        // event for LU clicked

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.LU,
                new Pair<>("groupId", mGroupModel.getId()),
                new Pair<>("luNid", chatData.getNid()),
                new Pair<>("source", Constants.LU_SOURCE_TYPE.CHAT.toString()),
                new Pair<>("type", chatData.getType().toString()),
                new Pair<>("chatId", chatId),
                new Pair<>("messageId", msgId));

        boolean isSurvey = false;
        if (chatData.getType() == Constants.CHAT_DATA_TYPE.assessment || chatData.getType() == Constants.CHAT_DATA_TYPE.survey) {
            if (chatData.isPdfUpload()) {

                showLoader();
                // The name is copied to a local so the anonymous listener below can use it as the
                // web view title.
                String assmtNameForTitle = chatData.getName();
                AssmtProvider.AssmtGenerateUrlListener urlListener = new AssmtProvider.AssmtGenerateUrlListener() {
                    @Override
                    public void onAssmtGenerateUrlSuccess(String appRedirectionUrl) {
                        hideLoader();
                        Intent pdfAssmtIntent = new Intent(ChatActivity.this, PelnomexWebviewActivity.class);
                        pdfAssmtIntent.putExtra("PARAM_WEBVIEW_TITLE", assmtNameForTitle);
                        pdfAssmtIntent.putExtra("PARAM_WEBVIEW_URL", appRedirectionUrl);
                        startActivity(pdfAssmtIntent);

                    }

                    @Override
                    public void onAssmtGenerateUrlError(VolleyError error) {
                        // A failed URL request only hides the loader and shows the user no
                        // message.
                        hideLoader();
                        error.printStackTrace();
                    }
                };
                AssmtProvider.newInstance(urlListener)
                        .getAssmtRedirectionUrl(chatData.getNid(), true, chatId, msgId, Constants.FBASE_CHAT_TYPE.share.toString());

            } else {
                // PARAM_IS_SURVEY is true only for surveys, since the outer check also admits
                // assessments.
                isSurvey = chatData.getType() == Constants.CHAT_DATA_TYPE.survey;
                Intent intent = new Intent(this, AssmtActivity.class);
                intent.putExtra("PARAM_GROUP_ID", groupId);
                intent.putExtra("PARAM_CONTENT_NID", chatData.getNid());
                intent.putExtra("PARAM_MSG_ID", msgId);
                intent.putExtra("PARAM_CHAT_ID", chatId);
                intent.putExtra("PARAM_IS_SURVEY", isSurvey);
                startActivity(intent);
            }
        } else if (chatData.isAvailableForUser(PelnomexApp.userModel().isAdmin())) {
            Intent intent = new Intent(this, ChatContentActivity.class);
            intent.putExtra("PARAM_CHAT_DATA_JSON", chatData.toJson());
            intent.putExtra("PARAM_GROUP_ID", groupId);
            intent.putExtra("PARAM_MSG_ID", msgId);
            intent.putExtra("PARAM_CHAT_ID", chatId);
            intent.putExtra("PARAM_LP_PUBLISHED_ON", chatData.getPublishOn());
            intent.putExtra("PARAM_LP_DEADLINE", chatData.getDeadline());
            intent.putExtra("PARAM_IS_SHARE", isShare);
            startActivity(intent);
        } else {
            // The toast depends on the user's role: admins get member_form_error and others get
            // admin_form_error.
            if (PelnomexApp.userModel().isAdmin())
                PelnomexUtils.showToast(R.string.member_form_error, true);
            else
                PelnomexUtils.showToast(R.string.admin_form_error, true);
        }
    }


    /**
     * Only the audio attachment asks for read-storage permission; the other types open their
     * picker at once.
     */
    private void askStoragePermission() {
        // check permission status
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1003 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE}, 1003);
        } else {
            // show source selection bottom sheet
            showFilePickerScreen(ATTACHMENT_TYPE.AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1003) {
            // response for storage permission query
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant opens the audio picker sheet just as askStoragePermission would have
                // done.
                showFilePickerScreen(ATTACHMENT_TYPE.AUDIO);
            } else {
                // When the system will not show a rationale, the storage-denied dialog is shown;
                // when a rationale is still allowed, a denial does nothing.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this, READ_EXTERNAL_STORAGE)) {
                    // user selected never ask again
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PelnomexUtils.showStorageDeniedDialog(ChatActivity.this);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * May return null on the notification path until the group has loaded.
     */
    public GroupModel groupModel() {
        return mGroupModel;
    }

    //region Attachment methods and class

    public void showAttachmentScreen(OnChatFileAttachedListner attachedListner) {
        // The listener is kept after the sheet closes and receives the result of Send on the
        // picker sheet.
        onChatFileAttachedListner = attachedListner;
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_attachment_selection, null);
        setupAttachmentSheet(view);
        mAttachBottomSheetDialog = new BottomSheetDialog(this);
        mAttachBottomSheetDialog.setContentView(view);
        // The sheet's parent exists only after setContentView, so the behavior lookup must come
        // after it.
        mDialogBehavior = BottomSheetBehavior.from((View) view.getParent());
        mAttachBottomSheetDialog.show();
        mAttachBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets selectionSheetControllClick skip the dismiss call once
                // the sheet has closed.
                mAttachBottomSheetDialog = null;
            }
        });
    }

    /**
     * All four rows share one listener, which tells them apart by view id.
     */
    private void setupAttachmentSheet(View contentView) {
        contentView.findViewById(R.id.ll_attachment_doc).setOnClickListener(selectionSheetControllClick);
        contentView.findViewById(R.id.ll_attachment_image).setOnClickListener(selectionSheetControllClick);
        contentView.findViewById(R.id.ll_attachment_video).setOnClickListener(selectionSheetControllClick);
        contentView.findViewById(R.id.ll_attachment_audio).setOnClickListener(selectionSheetControllClick);
    }

    View.OnClickListener selectionSheetControllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttachBottomSheetDialog != null) mAttachBottomSheetDialog.dismiss();
            // Image is the default in case the id matches none of the cases; for example, the
            // document row gives DOCUMENT and pdf.
            ATTACHMENT_TYPE type = ATTACHMENT_TYPE.IMAGE;
            Constants.CHAT_DATA_TYPE cdType = Constants.CHAT_DATA_TYPE.image;
            switch (v.getId()) {
                case R.id.ll_attachment_audio:
                    type = ATTACHMENT_TYPE.AUDIO;
                    cdType = Constants.CHAT_DATA_TYPE.audio;
                    break;
                case R.id.ll_attachment_doc:
                    type = ATTACHMENT_TYPE.DOCUMENT;
                    cdType = Constants.CHAT_DATA_TYPE.pdf;
                    break;
                case R.id.ll_attachment_image:
                    type = ATTACHMENT_TYPE.IMAGE;
                    cdType = Constants.CHAT_DATA_TYPE.image;
                    break;
                case R.id.ll_attachment_video:
                    type = ATTACHMENT_TYPE.VIDEO;
                    cdType = Constants.CHAT_DATA_TYPE.video;
                    break;
            }
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_TYPE,
                    new Pair<>("groupId", mGroupModel.getId()),
                    new Pair<>("chatId", chatId),
                    new Pair<>("type", cdType.toString()));
            // Audio goes through the storage permission check first, so its picker opens from
            // askStoragePermission or from the permission result.
            if (type == ATTACHMENT_TYPE.AUDIO)
                askStoragePermission();
            else
                showFilePickerScreen(type);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored for every request code, so an earlier selection stays.
        if (resultCode == RESULT_CANCELED) return;

        switch (requestCode) {
            // 1603 and 1653 are the camera codes and 1065 the gallery code given to the image
            // builder; 1066 comes from the audio pick intent, which the audio belvedere built with
            // gallery code 1066 parses.
            case 1603:
            case 1653:
            case 1065: // gallery
            case 1066: // audio
                if (belvedere == null) return;
                belvedere.getFilesFromActivityOnResult(requestCode, resultCode, data, new BelvedereCallback<List<BelvedereResult>>() {
                    @Override
                    public void success(List<BelvedereResult> result) {
                        // Only the first result is used; the builders for documents, images and
                        // videos allow a single file.
                        if (result != null && !result.isEmpty()) {
                            BelvedereResult belvedereResult = result.get(0);
                            // 8 MB upload limit
                            if (belvedereResult.getFile().length() > 8388608L) {
                                // The limit is 8 × 1024 × 1024 = 8388608 bytes: a file of exactly
                                // that size passes, while one byte more shows the error, clears
                                // the name and disables Send.
                                tvAttachError.setVisibility(View.VISIBLE);
                                tvAttachFilename.setText("");
                                tvAttachFilename.setVisibility(View.GONE);
                                btnSend.setEnabled(false);
                            } else {
                                tvAttachError.setVisibility(View.GONE);
                                updateViewForUploadFile(belvedereResult.getFile());
                            }
                        }
                    }
                });

                break;

            // The recorder returns the saved file's path in PARAM_AUDIO_RECORDED_PATH.
            case 1067:
                if (resultCode == RESULT_OK) {
                    String audioPath = data.getStringExtra("PARAM_AUDIO_RECORDED_PATH");
                    updateViewForUploadFile(new File(audioPath));
                }
                break;

            // A result under 1010 reopens the audio picker only if read-storage permission is now
            // granted.
            case 1010:
                if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showFilePickerScreen(ATTACHMENT_TYPE.AUDIO);
                }
                break;

        }
    }

    private void updateViewForUploadFile(File file) {
        // This path is what Send passes on when no YouTube link is in use.
        selectedFilePath = file.getAbsolutePath();
        tvAttachFilename.setText(file.getName());
        tvAttachFilename.setVisibility(View.VISIBLE);
        btnSend.setEnabled(true);
        // Expands the last built sheet so the file name and Send button are in view.
        mDialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void showFilePickerScreen(ATTACHMENT_TYPE selection) {
        // NOTES has no picker, so it opens nothing.
        if (selection == ATTACHMENT_TYPE.NOTES) return;

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_attachment_picker, null);
        setupPickerSheet(view, selection);
        mPickerBottomSheetDialog = new BottomSheetDialog(this);
        mPickerBottomSheetDialog.setContentView(view);
        // This replaces the type sheet's behavior, so later expansions act on the picker sheet.
        mDialogBehavior = BottomSheetBehavior.from((View) view.getParent());
        mPickerBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        mPickerBottomSheetDialog.show();
        // Dismissing the sheet clears the type and the file, so every picker sheet starts empty.
        mPickerBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPickerBottomSheetDialog = null;
                currentSelection = null;
                clearFileSelection();
            }
        });
        // The sheet is expanded both here and again in the show listener once the dialog is on
        // screen.
        mDialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * One handler serves Cancel, Upload and Send; every source list starts with the gallery, and
     * only images add the camera.
     */
    View.OnClickListener pickerSheetControllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<BelvedereSource> sourceList = new ArrayList<>();
            sourceList.add(BelvedereSource.Gallery);
            String secondLevelEvent = "";
            switch (v.getId()) {
                case R.id.btn_cancel:
                    Constants.CHAT_DATA_TYPE cdType = Constants.CHAT_DATA_TYPE.image;
                    // Maps the current type to the name used in the cancel event; YOUTUBE has no
                    // case, so it keeps the image default.
                    switch (currentSelection) {
                        case DOCUMENT:
                            cdType = Constants.CHAT_DATA_TYPE.pdf;
                            break;
                        case IMAGE:
                            cdType = Constants.CHAT_DATA_TYPE.image;
                            break;
                        case VIDEO:
                            cdType = Constants.CHAT_DATA_TYPE.video;
                            break;
                        case AUDIO:
                            cdType = Constants.CHAT_DATA_TYPE.audio;
                            break;
                    }
                    UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_CANCEL,
                            new Pair<>("groupId", mGroupModel.getId()),
                            new Pair<>("chatId", chatId),
                            new Pair<>("type", cdType.toString()));
                    if (mPickerBottomSheetDialog != null)
                        mPickerBottomSheetDialog.dismiss();
                    break;

                case R.id.btn_upload:

                    Constants.CHAT_DATA_TYPE cdType2 = Constants.CHAT_DATA_TYPE.image;
                    switch (currentSelection) {
                        case DOCUMENT:
                            cdType2 = Constants.CHAT_DATA_TYPE.pdf;
                            String docMimeType = "application/pdf";
                            // Documents are PDF only, from the gallery only; the first Belvedere
                            // intent starts directly with code 1065.
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withContentType(docMimeType)
                                    .withSource(sourceList.toArray(new BelvedereSource[sourceList.size()]))
                                    .withAllowMultiple(false)
                                    .withGalleryRequestCode(1065)
                                    .build();
                            startActivityForResult(belvedere.getBelvedereIntents().get(0).getIntent(), 1065);
                            break;
                        case IMAGE:
                            cdType2 = Constants.CHAT_DATA_TYPE.image;
                            sourceList.add(BelvedereSource.Camera);
                            String imageMimeType = "image/*";
                            // Images offer gallery and camera through Belvedere's own chooser
                            // dialog, whose results come back as 1065, 1603 or 1653.
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withContentType(imageMimeType)
                                    .withSource(sourceList.toArray(new BelvedereSource[sourceList.size()]))
                                    .withAllowMultiple(false)
                                    .withGalleryRequestCode(1065)
                                    .withCameraRequestCode(1603, 1653)
                                    .build();
                            belvedere.showDialog(getSupportFragmentManager());
                            break;
                        case VIDEO:
                            cdType2 = Constants.CHAT_DATA_TYPE.video;
                            String videoMimeType = "video/mp4";
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withContentType(videoMimeType)
                                    .withSource(sourceList.toArray(new BelvedereSource[sourceList.size()]))
                                    .withAllowMultiple(false)
                                    .withGalleryRequestCode(1065)
                                    .build();
                            startActivityForResult(belvedere.getBelvedereIntents().get(0).getIntent(), 1065);
                            break;
                        case AUDIO:
                            cdType2 = Constants.CHAT_DATA_TYPE.audio;
                            // For audio, Belvedere is built only so onActivityResult can parse
                            // code 1066; the source is chosen in a separate dialog.
                            belvedere = Belvedere.from(ChatActivity.this).withGalleryRequestCode(1066)
                                    .build();
                            audioSourceDialog = new Dialog(ChatActivity.this);
                            audioSourceDialog.setContentView(R.layout.dialog_audio_picker);
                            audioSourceDialog.findViewById(R.id.ll_record_audio).setOnClickListener(onAudioSourceClickListener);
                            audioSourceDialog.findViewById(R.id.ll_pick_audio).setOnClickListener(onAudioSourceClickListener);
                            audioSourceDialog.show();
                            break;
                    }

                    // The event name depends on whether a file name was already shown before this
                    // press: empty means a first upload, otherwise a file change. The picker's
                    // result has not arrived yet.
                    UsageHandler.eventClickedOn(tvAttachFilename.getText().toString().isEmpty() ? UsageHandler.CLICK_EVENT_TITLE.ATTACH_UPLOAD_FILE : UsageHandler.CLICK_EVENT_TITLE.ATTACH_CHANGE_FILE,
                            new Pair<>("groupId", mGroupModel.getId()),
                            new Pair<>("chatId", chatId),
                            new Pair<>("type", cdType2.toString()));

                    break;

                case R.id.btn_send:

                    // Unlike the cancel mapping, Send counts YOUTUBE as video.
                    Constants.CHAT_DATA_TYPE type = Constants.CHAT_DATA_TYPE.image;
                    switch (currentSelection) {
                        case DOCUMENT:
                            type = Constants.CHAT_DATA_TYPE.pdf;
                            break;
                        case IMAGE:
                            type = Constants.CHAT_DATA_TYPE.image;
                            break;
                        case VIDEO:
                            type = Constants.CHAT_DATA_TYPE.video;
                            break;
                        case AUDIO:
                            type = Constants.CHAT_DATA_TYPE.audio;
                            break;
                        case YOUTUBE:
                            type = Constants.CHAT_DATA_TYPE.video;
                            break;
                    }

                    String message = etAttachMessage.getText().toString();
                    String path;
                    // A link is sent only when the type is YOUTUBE and the YouTube radio button is
                    // checked; otherwise the chosen file path is sent.
                    if (currentSelection == ATTACHMENT_TYPE.YOUTUBE && rgType.getCheckedRadioButtonId() == R.id.rb_video_type_youtube) {
                        path = etYTUrl.getText().toString();
                        secondLevelEvent = "youtube";
                    } else {
                        path = selectedFilePath;
                        secondLevelEvent = "";
                    }

                    // reject an invalid YouTube link
                    if (currentSelection == ATTACHMENT_TYPE.YOUTUBE && !PelnomexUtils.isValidYoutubeUrl(path)) {
                        // An invalid link leaves the sheet open with the error shown, and nothing
                        // is sent.
                        tvAttachError.setVisibility(View.VISIBLE);
                        tvAttachError.setText(R.string.invalid_youtube_url);
                        return;
                    }

                    // currentSelection goes with the path, so YOUTUBE tells the listener that the
                    // path is a link rather than a file.
                    if (onChatFileAttachedListner != null)
                        onChatFileAttachedListner.onChatFileAttached(path, message, currentSelection);
                    UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_SEND,
                            new Pair<>("groupId", mGroupModel.getId()),
                            new Pair<>("chatId", chatId),
                            new Pair<>("type", type.toString()),
                            new Pair<>("fileSubType", secondLevelEvent));
                    // Dismissing here also clears the selection through the dismiss listener.
                    if (mPickerBottomSheetDialog != null)
                        mPickerBottomSheetDialog.dismiss();
                    break;
            }
        }
    };

    private View.OnClickListener onAudioSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (audioSourceDialog != null && audioSourceDialog.isShowing()) audioSourceDialog.dismiss();
            switch (v.getId()) {
                case R.id.ll_pick_audio:
                    // The audio picked here returns with code 1066 and is parsed by the audio
                    // belvedere.
                    Intent picker = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(picker, 1066);
                    break;

                case R.id.ll_record_audio:
                    Intent recorder = new Intent(ChatActivity.this, AudioRecorderActivity.class);
                    // The recorder returns with code 1067, which onActivityResult handles without
                    // Belvedere.
                    startActivityForResult(recorder, 1067);
                    break;
            }
        }
    };

    private void setupPickerSheet(View rootView, ATTACHMENT_TYPE selection) {
        // The shared fields are bound to this sheet's views, so later handlers act on the newest
        // sheet.
        currentSelection = selection;

        TextView tvHeader = rootView.findViewById(R.id.tv_header);
        tvAttachError = rootView.findViewById(R.id.tv_error);
        tvAttachFilename = rootView.findViewById(R.id.tv_filename);
        rgType = rootView.findViewById(R.id.rg_video_type);
        etYTUrl = rootView.findViewById(R.id.et_yt_url);
        etAttachMessage = rootView.findViewById(R.id.et_message);

        btnUpload = rootView.findViewById(R.id.btn_upload);
        Button btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnSend = rootView.findViewById(R.id.btn_send);

        // Each new URL field gets the shared watcher, which enables Send from URL text or a shown
        // file name.
        etYTUrl.addTextChangedListener(textWatcher);
        btnUpload.setOnClickListener(pickerSheetControllClick);
        btnCancel.setOnClickListener(pickerSheetControllClick);
        btnSend.setOnClickListener(pickerSheetControllClick);

        // Switching to YouTube hides Upload, shows the URL field, clears any file and enables Send
        // if a URL is already typed; the other button returns to VIDEO with Upload shown.
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_video_type_youtube) {
                    currentSelection = ATTACHMENT_TYPE.YOUTUBE;
                    btnUpload.setVisibility(View.GONE);
                    etYTUrl.setVisibility(View.VISIBLE);
                    clearFileSelection();
                    if (etYTUrl.getText().length() > 0)
                        btnSend.setEnabled(true);
                } else {
                    currentSelection = ATTACHMENT_TYPE.VIDEO;
                    btnUpload.setVisibility(View.VISIBLE);
                    etYTUrl.setVisibility(View.GONE);
                    clearFileSelection();
                }
            }
        });

        // A video sheet opens in YouTube mode, while the selection parameter stays VIDEO for the
        // header text below.
        if (selection == ATTACHMENT_TYPE.VIDEO) {
            currentSelection = ATTACHMENT_TYPE.YOUTUBE;
            btnUpload.setVisibility(View.GONE);
            etYTUrl.setVisibility(View.VISIBLE);
        }

        // The header and button text come from format strings filled with the type name; a type
        // with no case leaves both empty.
        String title = "", btnTitleUpload = "";
        switch (selection) {
            case DOCUMENT:
                title = String.format(getString(R.string.attach_), getString(R.string.document));
                btnTitleUpload = String.format(getString(R.string.upload_), getString(R.string.document));
                break;
            case IMAGE:
                title = String.format(getString(R.string.attach_), getString(R.string.image));
                btnTitleUpload = String.format(getString(R.string.upload_), getString(R.string.image));
                break;
            case VIDEO:
                // The video/YouTube radio group is shown only for video.
                rgType.setVisibility(View.VISIBLE);
                title = String.format(getString(R.string.attach_), getString(R.string.video));
                btnTitleUpload = String.format(getString(R.string.upload_), getString(R.string.video));
                break;
            case AUDIO:
                title = String.format(getString(R.string.attach_), getString(R.string.audio));
                btnTitleUpload = String.format(getString(R.string.upload_), getString(R.string.audio));
                break;
        }
        tvHeader.setText(title);
        btnUpload.setText(btnTitleUpload);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, clearing the URL while no file name is shown disables Send, while
            // typing one character enables it.
            boolean enabled = s.toString().length() > 0 || tvAttachFilename.length() > 0;
            btnSend.setEnabled(enabled);
        }
    };

    /**
     * Called on sheet dismiss and on every radio switch; it disables Send until a new file or URL
     * arrives.
     */
    private void clearFileSelection() {
        btnSend.setEnabled(false);
        tvAttachFilename.setVisibility(View.GONE);
        tvAttachFilename.setText("");
        selectedFilePath = "";
        tvAttachError.setVisibility(View.GONE);
    }

    /**
     * Receives either a local file path or a YouTube URL, as chosen in the btn_send branch.
     */
    public interface OnChatFileAttachedListner {
        void onChatFileAttached(String url, String msg, ATTACHMENT_TYPE attachmentType);
    }

    /**
     * showFilePickerScreen ignores NOTES, and YOUTUBE is set only inside the picker sheet for
     * video.
     */
    public enum ATTACHMENT_TYPE {
        NOTES, DOCUMENT, IMAGE, VIDEO, AUDIO, YOUTUBE
    }
    //endregion
}
