/*
 * Shows one group's lesson-plan content inside the detail fragment declared in the layout, and
 * hands the node the user last viewed back to the caller as the activity result. The group model
 * comes from the JSON saved in the instance state when there is some, otherwise from the app-wide
 * selected group, and is written back to that app-wide selection. If neither source gives a model,
 * the app is restarted. The fragment reports node changes through the listener this class
 * implements, which fills currentNodeId. Up and back both end in sendResult, which reads that
 * field.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LesPlanContentActivity extends PelnomexBaseActivity implements LesPlanDetailFragment.OnLPNodeChangeListener {
    private static final String TAG = "LesPlanContentActivity";

    /**
     * Null until the fragment reports a node; while null, sendResult returns RESULT_CANCELED.
     */
    private String currentNodeId;
    private GroupModel mGroupModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: onCreate");

        // A non-empty saved JSON string wins over the app-wide selection; a missing or empty
        // string falls through to the else branch.
        if (null != savedInstanceState && !TextUtils.isEmpty(savedInstanceState.getString("PARAM_GROUP_DATA_JSON"))) {
            FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: Saved Instance State available");

            String groupModelJsonString = savedInstanceState.getString("PARAM_GROUP_DATA_JSON");
            FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: " + groupModelJsonString);
            mGroupModel = GroupModel.fromJson(groupModelJsonString);
            // If parsing gives null, the app-wide selection is left as it was and the null check
            // below restarts the app.
            if (null != mGroupModel) {
                FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: Setting Selected Group Model from Saved state");
                PelnomexApp.setSelectedGroupModel(mGroupModel);
            }
        } else {
            FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: Getting Selected Group Model");
            mGroupModel = PelnomexApp.getSelectedGroupModel();
        }
        if (null == mGroupModel) {
            FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: Group model not available, Restarting app");
            restartAppOnCrash(true);
            // No return here: super.onCreate must still be called.
        } else {
            FirebaseCrashlytics.getInstance().log("D/LesPlanContentActivity: Setting Selected Group Model again");
            PelnomexApp.setSelectedGroupModel(mGroupModel);
        }
        // Runs only after the model is resolved, so the model and the app-wide selection are in
        // place before the layout inflates the fragment.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_les_plan_content);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The fragment is part of the layout, so it exists once setContentView returns;
        // registering here routes every node change into currentNodeId.
        LesPlanDetailFragment fragment = (LesPlanDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setOnLPNodeChangeListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked again because onCreate goes on after requesting a restart and leaves the field
        // null.
        if (null == mGroupModel)
            restartAppOnCrash(true);
        else {
            // The node last reported by the fragment is preferred; before any report, the node id
            // from the launching intent is used.
            String currNodeId = currentNodeId;
            if (null == currNodeId) {
                Bundle mArgs = getIntent().getExtras();
                currNodeId = mArgs.getString("PARAM_LP_SELECTED_NODE_ID");
            }
            pageLoaded(new Pair<>("groupId", mGroupModel.getId()),
                    new Pair<>("luNid", currNodeId));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved as JSON so that a recreated activity can rebuild the model in onCreate before
        // super.onCreate runs.
        outState.putString("PARAM_GROUP_DATA_JSON", mGroupModel.toJson());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            sendResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The page shown may take back first, e.g. to leave fullscreen.
        if (onBackPressListener == null || !onBackPressListener.onBackPressed())
            sendResult();
    }

    /**
     * Shared by up and back: returns RESULT_OK with the last node id under
     * PARAM_LP_SELECTED_NODE_ID, or RESULT_CANCELED if none was reported, then finishes.
     */
    private void sendResult() {
        if (currentNodeId != null) {
            Intent intent = new Intent();
            intent.putExtra("PARAM_LP_SELECTED_NODE_ID", currentNodeId);
            setResult(Activity.RESULT_OK, intent);
        } else
            setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the model resolved in onCreate; it stays null when no model could be found.
     */
    public GroupModel groupModel() {
        return mGroupModel;
    }

    @Override
    public void onLPNodeChanged(String nodeId) {
        // Only the latest id is kept; earlier nodes are overwritten.
        currentNodeId = nodeId;
    }
}
