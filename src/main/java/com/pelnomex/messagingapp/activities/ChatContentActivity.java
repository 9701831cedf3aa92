package com.pelnomex.messagingapp.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPAudioFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPDocumentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPFormFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPImageFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.utils.Constants;

/**
 * Opens the attachment of one chat message as a content page, with the same page fragments the
 * lesson screens use. Extras come from ChatActivity.showChatContent.
 */
public class ChatContentActivity extends PelnomexBaseActivity {
    private static final String TAG = ChatContentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_content);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ChatData chatData = ChatData.fromJson(getIntent().getStringExtra("PARAM_CHAT_DATA_JSON"));
        // a YouTube link has no file name
        String name = chatData.getName();
        getSupportActionBar().setTitle(name == null || name.isEmpty() ? getString(R.string.video) : name);

        if (savedInstanceState == null) {
            ContentHostFragment fragment = new ContentHostFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, ContentHostFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the page for the attachment; its arguments are the ones the lesson pages read, with
     * the chat as their source.
     */
    static LuContentFragment generateFragment(Bundle extras) {
        ChatData chatData = ChatData.fromJson(extras.getString("PARAM_CHAT_DATA_JSON"));
        LuContentFragment luContentFragment = new LPImageFragment();
        Bundle bundle = new Bundle();
        String contentUrl = chatData.getPath();

        switch (chatData.getType()) {
            case pdf:
                luContentFragment = new LPPdfFragment();
                break;
            case html:
                luContentFragment = new LPDocumentFragment();
                break;
            case video:
                if (chatData.getSourceType() == Constants.CHAT_DATA_SOURCE_TYPE.youtube) {
                    luContentFragment = new LPYoutubeFragment();
                    contentUrl = chatData.getYoutubeVideoId();
                } else
                    luContentFragment = new LPVideoFragment();
                break;
            case audio:
                luContentFragment = new LPAudioFragment();
                break;
            case form:
                luContentFragment = new LPFormFragment();
                bundle.putString("PARAM_TEMPLATE_ID", chatData.getTemplateId());
                bundle.putBoolean("PARAM_IS_MEMBER_ONLY_FORM", chatData.onlyForMember());
                bundle.putBoolean("PARAM_IS_USER_MEMBER", !PelnomexApp.userModel().isAdmin());
                break;
        }

        bundle.putString("PARAM_CONTENT_URL", contentUrl);
        bundle.putString("PARAM_CONTENT_NID", chatData.getNid());
        bundle.putString("PARAM_LU_NAME", chatData.getName());
        bundle.putString("PARAM_GROUP_ID", extras.getString("PARAM_GROUP_ID"));
        bundle.putString("PARAM_CHAT_ID", extras.getString("PARAM_CHAT_ID"));
        bundle.putString("PARAM_MSG_ID", extras.getString("PARAM_MSG_ID"));
        bundle.putLong("PARAM_LP_PUBLISHED_ON", extras.getLong("PARAM_LP_PUBLISHED_ON"));
        bundle.putLong("PARAM_LP_DEADLINE", extras.getLong("PARAM_LP_DEADLINE"));
        bundle.putSerializable("PARAM_LU_SOURCE_TYPE", Constants.LU_SOURCE_TYPE.CHAT);
        luContentFragment.setArguments(bundle);
        return luContentFragment;
    }

    /**
     * Parent of the single page, as the lesson pager's fragment is for its pages: the PDF page
     * asks its parent about bookmarks and page search. Chat content has no bookmarks.
     */
    public static class ContentHostFragment extends Fragment implements LuContentFragment.BookmarkStateListener,
            LuContentFragment.PageSearchListener {

        private LuContentFragment mPage;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewPager viewPager = new ViewPager(inflater.getContext());
            viewPager.setId(R.id.view_pager);
            // the pager marks its page visible, which starts loading the content
            viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
                @NonNull
                @Override
                public Fragment getItem(int position) {
                    mPage = generateFragment(getArguments());
                    return mPage;
                }

                @Override
                public int getCount() {
                    return 1;
                }
            });
            return viewPager;
        }

        @Override
        public boolean isBookmarked(String nid) {
            return false;
        }

        @Override
        public boolean isBookmarked(int page) {
            return false;
        }

        @Override
        public void updateBookmark(String nid, boolean isChecked) {
        }

        @Override
        public void updateBookmark(int page, boolean isChecked) {
        }

        @Override
        public boolean onPageSearch(int page) {
            // a chat PDF has no book page map: the number is the PDF's own page
            if (page < 1 || !(mPage instanceof LPPdfFragment))
                return false;
            ((LPPdfFragment) mPage).showPage(page);
            return true;
        }

        @Override
        public void onPageChanged(int page) {
        }

        @Override
        public String getPageNid(int currentPage) {
            // asked only by offline books
            return null;
        }
    }
}
