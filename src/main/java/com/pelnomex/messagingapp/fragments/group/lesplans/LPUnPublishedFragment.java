/*
 * Shows a one-message page saying when a lesson plan item will be published. The date goes into
 * the fragment arguments in newInstance and is read back when the view is built.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnomex.messagingapp.R;

/**
 * Placeholder page for a unit not yet published for this user; shows its publish date.
 */
public class LPUnPublishedFragment extends Fragment {

    private static final String ARG_PUBLISH_DATE = "PARAM_LP_PUBLISH_DATE";

    /**
     * Use this factory rather than the constructor. The date lives in the arguments bundle, which
     * Android restores when it recreates the fragment, so onCreateView can still find it.
     */
    public static LPUnPublishedFragment newInstance(String publishDate) {
        LPUnPublishedFragment fragment = new LPUnPublishedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PUBLISH_DATE, publishDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lp_unpublished, container, false);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        // Expects arguments set by newInstance. The date string is dropped into the formatted
        // resource exactly as given.
        tvMessage.setText(getString(R.string.this_res_will_be_published_on_, getArguments().getString(ARG_PUBLISH_DATE)));
        return view;
    }
}
