/*
 * Shows view statistics (total views, unique views, average time spent) for a shared resource in a
 * titleless dialog. Each factory method stores an INFO_TYPE in the arguments, and that type picks
 * the data source in onCreateView. FILE carries a LuTrendModel as JSON and renders it at once.
 * CHAT_MSG carries group and item ids and subscribes to a Firebase Realtime Database reference,
 * rendering the stats again on every onDataChange until onDestroy removes the listener. While it
 * waits, the host activity's loader is shown; the first data or dismissal hides it.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.model.group.LuTrendModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class FileOverviewFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, ValueEventListener {

    private static final String TAG = "LuAnalyticsDialogFragme";

    private static final String ARG_LU_NID        = "luNid";
    private static final String ARG_GROUP_ID      = "groupId";
    private static final String ARG_TITLE         = "title";
    private static final String ARG_LU_TREND_DATA = "luTrendData";
    private static final String ARG_INFO_TYPE     = "infoType";

    private TextView tvTitle;
    private TextView tvTotalViews;
    private TextView tvUniqueViews;
    private TextView tvAvgTimeSpent;

    private String                       groupId;
    private String                       luNid;
    /**
     * Set by the factory methods in the arguments, so it is read back when the fragment is
     * recreated; onCreateView picks the data source from it.
     */
    private AnalyticsInfoFragment.INFO_TYPE analyticsInfoType;
    private DatabaseReference            firebaseRef;

    public FileOverviewFragment() { }

    /**
     * trending must be non-null. Group and item ids are not stored, so they read back as null and
     * are never used on this path.
     */
    public static FileOverviewFragment newInstance(final LuTrendModel trending) {
        Bundle args = new Bundle();
        args.putString(ARG_LU_TREND_DATA, trending.toJson());
        args.putSerializable(ARG_INFO_TYPE, AnalyticsInfoFragment.INFO_TYPE.FILE);

        FileOverviewFragment fragment = new FileOverviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FileOverviewFragment newInstance(final String groupId, final String lpNid) {
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_LU_NID, lpNid);
        args.putInt(ARG_TITLE, R.string.analysis_for_file_shared);
        args.putSerializable(ARG_INFO_TYPE, AnalyticsInfoFragment.INFO_TYPE.CHAT_MSG);

        FileOverviewFragment fragment = new FileOverviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        // getArguments is assumed non-null, which holds for both factory methods.
        groupId = getArguments().getString(ARG_GROUP_ID);
        luNid = getArguments().getString(ARG_LU_NID);
        // If the type were null, the switch in onCreateView would throw, so the fragment must be
        // built through a factory method.
        analyticsInfoType = (AnalyticsInfoFragment.INFO_TYPE) getArguments().getSerializable(ARG_INFO_TYPE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // The window is sized here because it exists only after the dialog starts: full width,
            // with height wrapping the content.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lu_analytics, container, false);

        tvTitle = view.findViewById(R.id.tv_title);
        tvTotalViews = view.findViewById(R.id.tv_total_views);
        tvUniqueViews = view.findViewById(R.id.tv_unique_views);
        tvAvgTimeSpent = view.findViewById(R.id.tv_avg_time_spent);

        // A type with no case here leaves the title and stats as the layout sets them, and starts
        // no subscription.
        switch (analyticsInfoType) {
            case CHAT_MSG:
                tvTitle.setText(R.string.analysis_for_file_shared);
                setupFirebaseForAnalytics();
                break;
            case FILE:
                tvTitle.setText(R.string.analysis_for_this_resource);
                // This decodes the JSON stored by the first factory, so no network call or loader
                // is involved.
                final LuTrendModel trending = LuTrendModel.fromJson(getArguments().getString(ARG_LU_TREND_DATA));
                updateView(trending);
                break;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // firebaseRef is set only on the CHAT_MSG path, so it is null for FILE dialogs.
        if (firebaseRef != null) {
            firebaseRef.removeEventListener(this);
        }
    }

    private void setupFirebaseForAnalytics() {
        // The host activity must be a PelnomexBaseActivity. The loader stays until the first
        // onDataChange or dismissal.
        showLoader();
        firebaseRef = PelnomexUtils.firebaseForLuAnalytics(groupId, luNid);
        // A value listener gets the current value first and then every later change. Each delivery
        // calls onDataChange, so the stats stay live while the dialog exists.
        firebaseRef.addValueEventListener(this);
    }

    @Override
    public void onClick(final View view) {
        dismissAllowingStateLoss();
    }

    private void showLoader() {
        // Once the fragment is detached the activity is null, and the call is skipped.
        if (getActivity() != null) {
            ((PelnomexBaseActivity)getActivity()).showLoader();
        }
    }

    private void hideLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity)getActivity()).hideLoader();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The loader is hidden in case the dialog closes before any data arrives.
        hideLoader();
        super.onDismiss(dialog);
    }

    @Override
    public void onDataChange(final DataSnapshot dataSnapshot) {
        hideLoader();
        LuTrendModel luTrendModel;

        // A missing node yields a null value. In that case an empty model is shown in place of
        // stale or blank text, with whatever defaults LuTrendModel has.
        if(dataSnapshot.getValue() != null) {
            luTrendModel = dataSnapshot.getValue(LuTrendModel.class);
        } else {
            luTrendModel = new LuTrendModel();
        }

        updateView(luTrendModel);
    }

    /**
     * On a cancelled read, nothing is rendered and the loader stays until the dialog is dismissed.
     */
    @Override
    public void onCancelled(final DatabaseError databaseError) {}

    private void updateView(LuTrendModel trending) {
        // Each format string receives one value from the model. This needs the fragment to be
        // attached, because getString resolves through its context.
        tvTotalViews.setText(getString(R.string._total_views, trending.getMember_views()));
        tvUniqueViews.setText(getString(R.string._unique_views, trending.getMember_unique_views()));
        tvAvgTimeSpent.setText(getString(R.string._avg_time_spent, trending.getAvgTimeSpent()));
    }
}
