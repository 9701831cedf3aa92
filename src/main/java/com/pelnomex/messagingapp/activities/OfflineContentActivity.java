/*
 * Hosts the lesson-plan detail fragment for offline resources and returns the node the user last
 * viewed as the activity result. The fragment reports node changes through the listener, which
 * fills currentNodeId. Up and back end in sendResult, which answers RESULT_OK with that id, or
 * RESULT_CANCELED if none was reported. Unlike LesPlanContentActivity, it keeps no group model and
 * saves no instance state.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;

public class OfflineContentActivity extends PelnomexBaseActivity implements LesPlanDetailFragment.OnLPNodeChangeListener {

    /**
     * Null until the fragment reports a node, and a null value makes the result RESULT_CANCELED.
     */
    private String currentNodeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_content);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        LesPlanDetailFragment fragment = (LesPlanDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setOnLPNodeChangeListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
     * Puts the id under the same PARAM_LP_SELECTED_NODE_ID key that the launching intent uses for
     * the starting node.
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

    @Override
    public void onLPNodeChanged(String nodeId) {
        currentNodeId = nodeId;
    }

}
