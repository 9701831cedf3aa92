package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.Constants;

import java.util.ArrayList;

/**
 * Messages of one chat in key order (push keys sort by creation time). A key already shown is
 * replaced in place, so replayed children do not repeat. Sender names and avatars come from the
 * group's members; in a group chat the user's own messages show how many have seen them.
 */
public class ChatMsgAdapter extends RecyclerView.Adapter<ChatMsgAdapter.ChatMsgViewHolder> {

    private static final int VIEW_TYPE_MINE = 1;
    private static final int VIEW_TYPE_OTHER = 2;

    private ArrayList<String> mKeys = new ArrayList<>();
    private ArrayList<ChatMsg> mMsgs = new ArrayList<>();
    private OnChatItemClickListner mClickListener;
    private GroupModel mGroupModel;
    private boolean isGroupChat;

    public interface OnChatItemClickListner {
        void onChatDataClick(String msgId, ChatData chatData, View view, boolean showOptions);

        void onChatFileTrendClick(ChatData chatData);

        void onChatMsgInfoClick(String msgId, String chatId);
    }

    public ChatMsgAdapter(OnChatItemClickListner listener, GroupModel groupModel, boolean isGroupChat) {
        this.mClickListener = listener;
        this.mGroupModel = groupModel;
        this.isGroupChat = isGroupChat;
    }

    public void insertMsg(String key, ChatMsg msg) {
        if (mKeys.contains(key)) {
            updateMsg(key, msg);
            return;
        }
        // find the place that keeps the keys sorted; new messages normally go last
        int pos = mKeys.size();
        while (pos > 0 && mKeys.get(pos - 1).compareTo(key) > 0)
            pos--;
        mKeys.add(pos, key);
        mMsgs.add(pos, msg);
        notifyItemInserted(pos);
    }

    public void updateMsg(String key, ChatMsg msg) {
        int index = mKeys.indexOf(key);
        if (index < 0) {
            insertMsg(key, msg);
            return;
        }
        // the seen count is local only, so it is kept over the new snapshot
        msg.setNoOfSeen(mMsgs.get(index).getNoOfSeen());
        mMsgs.set(index, msg);
        notifyItemChanged(index);
    }

    public void updateMsgSeenCount(String msgId, int count) {
        int index = mKeys.indexOf(msgId);
        if (index < 0)
            return;
        mMsgs.get(index).setNoOfSeen(count);
        notifyItemChanged(index);
    }

    public void reset() {
        mKeys.clear();
        mMsgs.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mMsgs.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mMsgs.get(position).isFromMe() ? VIEW_TYPE_MINE : VIEW_TYPE_OTHER;
    }

    @Override
    public ChatMsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_MINE ? R.layout.item_chat_msg_mine : R.layout.item_chat_msg_other;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ChatMsgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatMsgViewHolder holder, int position) {
        ChatMsg msg = mMsgs.get(position);
        Context context = holder.itemView.getContext();

        if (holder.tvSender != null) {
            // names tell the senders apart only in a group chat
            holder.tvSender.setVisibility(isGroupChat ? View.VISIBLE : View.GONE);
            holder.tvSender.setText(mGroupModel.getMemberName(msg.getBy()));
        }
        if (holder.ivAvatar != null) {
            UserModel sender = mGroupModel.getMember(msg.getBy());
            holder.ivAvatar.setImageResource(sender != null ? sender.getProfileAvatarResource() : R.drawable.svg_1);
        }

        String content = msg.hasContent() ? msg.getContent() : "";
        holder.tvMessage.setVisibility(content.isEmpty() ? View.GONE : View.VISIBLE);
        holder.tvMessage.setText(content);
        holder.tvTime.setText(msg.getMsgTime());

        ChatData chatData = msg.firstData();
        if (chatData != null) {
            holder.viewAttachment.setVisibility(View.VISIBLE);
            holder.ivPicto.setImageResource(pictoFor(chatData.getType()));
            String name = chatData.getName();
            // a YouTube link has no file name, so the link is shown
            holder.tvFilename.setText(name == null || name.isEmpty() ? chatData.getPath() : name);
            if (chatData.isFailed()) {
                holder.tvUploadStatus.setVisibility(View.VISIBLE);
                holder.tvUploadStatus.setText(R.string.upload_failed);
            } else if (!chatData.isUploaded()) {
                holder.tvUploadStatus.setVisibility(View.VISIBLE);
                holder.tvUploadStatus.setText(R.string.uploading);
            } else {
                holder.tvUploadStatus.setVisibility(View.GONE);
            }
            // trends of a shared resource are for the group's admins
            boolean showTrend = msg.getType() == Constants.FBASE_CHAT_TYPE.share && mGroupModel.isUserAdmin();
            holder.ivTrend.setVisibility(showTrend ? View.VISIBLE : View.GONE);
        } else {
            holder.viewAttachment.setVisibility(View.GONE);
            holder.ivTrend.setVisibility(View.GONE);
        }

        if (holder.tvSeen != null) {
            holder.tvSeen.setVisibility(isGroupChat ? View.VISIBLE : View.GONE);
            holder.tvSeen.setText(context.getString(R.string.seen_by_count, msg.getNoOfSeen()));
        }
    }

    private int pictoFor(Constants.CHAT_DATA_TYPE type) {
        if (type == null)
            return R.drawable.ic_picto_document_white;
        switch (type) {
            case image:
                return R.drawable.ic_picto_image_white;
            case video:
                return R.drawable.ic_picto_video_white;
            case audio:
                return R.drawable.ic_picto_audio_white;
            case form:
                return R.drawable.ic_picto_form_white;
            case assessment:
                return R.drawable.ic_picto_assessment_white;
            case survey:
                return R.drawable.ic_picto_survey_white;
            default:
                return R.drawable.ic_picto_document_white;
        }
    }

    class ChatMsgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvSender, tvMessage, tvTime, tvSeen, tvFilename, tvUploadStatus;
        ImageView ivAvatar, ivPicto, ivTrend;
        View viewAttachment;

        ChatMsgViewHolder(View itemView) {
            super(itemView);
            // sender and avatar exist only on others' rows, the seen count only on the user's own
            tvSender = itemView.findViewById(R.id.tv_sender);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvSeen = itemView.findViewById(R.id.tv_seen);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvTime = itemView.findViewById(R.id.tv_time);
            viewAttachment = itemView.findViewById(R.id.ll_attachment);
            ivPicto = itemView.findViewById(R.id.iv_picto);
            tvFilename = itemView.findViewById(R.id.tv_filename);
            tvUploadStatus = itemView.findViewById(R.id.tv_upload_status);
            ivTrend = itemView.findViewById(R.id.iv_trend);

            viewAttachment.setOnClickListener(this);
            ivTrend.setOnClickListener(this);
            if (tvSeen != null)
                tvSeen.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || mClickListener == null)
                return;
            ChatMsg msg = mMsgs.get(position);
            String key = mKeys.get(position);
            int id = view.getId();
            if (id == R.id.ll_attachment) {
                // a shared resource opens whatever its upload flag says
                mClickListener.onChatDataClick(key, msg.firstData(), view, msg.getType() == Constants.FBASE_CHAT_TYPE.share);
            } else if (id == R.id.iv_trend) {
                mClickListener.onChatFileTrendClick(msg.firstData());
            } else if (id == R.id.tv_seen) {
                // seen counts are shown only in the group chat, whose id the group gives
                mClickListener.onChatMsgInfoClick(key, mGroupModel.getChatId());
            }
        }
    }
}
