package com.pelnomex.messagingapp.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelnomex.messagingapp.fragments.assessment.AdminViewQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.MemberAttemptQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.MemberViewQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.QuestionFragment;
import com.pelnomex.messagingapp.interfaces.AssmtInfoProvider;

/**
 * One page per question: the admin view, the member's attempt, or the member's review. It keeps
 * the legacy setUserVisibleHint behaviour, which the attempt page times itself by.
 */
public class AssmtQuestionPagerAdapter extends FragmentStatePagerAdapter {
    private AssmtInfoProvider assmtInfoProvider;
    private String groupId;
    private Fragment primaryFragment;

    @SuppressWarnings("deprecation")
    public AssmtQuestionPagerAdapter(FragmentManager fm, AssmtInfoProvider assmtInfoProvider, String groupId) {
        super(fm);
        this.assmtInfoProvider = assmtInfoProvider;
        this.groupId = groupId;
    }

    @Override
    public Fragment getItem(int position) {
        QuestionFragment fragment;
        if (assmtInfoProvider.isUserAdmin()) {
            fragment = new AdminViewQuestionFragment();
        } else if (assmtInfoProvider.isAttempting()) {
            fragment = new MemberAttemptQuestionFragment();
        } else {
            fragment = new MemberViewQuestionFragment();
        }
        Bundle args = new Bundle();
        args.putString("PARAM_GROUP_ID", groupId);
        args.putString("PARAM_ASSMT_QUES_INFO_JSON", assmtInfoProvider.getQuestion(position).toJson());
        args.putInt("PARAM_ASSMT_QUES_NO", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return assmtInfoProvider.getQuestionCount();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primaryFragment = (Fragment) object;
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }
}
