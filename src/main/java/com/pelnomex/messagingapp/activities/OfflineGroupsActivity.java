/*
 * Lists the offline groups stored in the local database and opens a group's stored resources in
 * OfflineContentActivity. All groups are loaded once in onCreate and shown in a recycler view, or
 * an empty-state text when there are none. Tapping a group checks its downloaded flag and how many
 * whole days have passed since its last sync. A recent enough group has its resources queried by
 * parent group id and sent as JSON, starting at the first one. Tapping renew shows an alert with
 * links to the web app.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.OfflineGroupAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OfflineGroupsActivity extends PelnomexBaseActivity implements OfflineGroupAdapter.OfflineGroupClickListener {

    /**
     * Filled once in onCreate; nothing here reloads it while the activity is alive.
     */
    private List<OfflineGroup> offlineGroups;
    private OfflineGroupAdapter offlineGroupsAdapter;
    private RecyclerView rvOfflineGroups;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_res_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The up arrow is hidden, but a home item is still routed to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        rvOfflineGroups = findViewById(R.id.rv_offline_groups);
        tvEmpty = findViewById(R.id.tv_empty);

        offlineGroups = PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao().loadAll();
        updateOfflineGroupList();
    }

    private void updateOfflineGroupList() {
        // The adapter gets its own copy of the list; an empty list hides the recycler and shows
        // tvEmpty instead.
        if (offlineGroups.size() > 0) {
            offlineGroupsAdapter = new OfflineGroupAdapter(new ArrayList<>(offlineGroups), this);
            rvOfflineGroups.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rvOfflineGroups.setAdapter(offlineGroupsAdapter);
        } else {
            rvOfflineGroups.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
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

    @Override
    public void onGroupSelected(OfflineGroup selectedGroup) {
        if (selectedGroup.getIsDownloaded()) {
            long timeStampNow = System.currentTimeMillis();
            // The subtraction from currentTimeMillis treats the sync date as epoch milliseconds.
            long duration = timeStampNow - selectedGroup.getLastSyncedDate();
            // toDays truncates: 71 hours gives 2 days and opens the group, while 72 hours gives 3
            // and shows the expiry alert.
            long days = TimeUnit.MILLISECONDS.toDays(duration);

            // Offline access expires once the group has not been synced for three days
            if (days >= 3) {
                PelnomexUtils.showAlert(this, 0, R.string.offline_access_control_msg);
            } else {
                // Open the group's offline resources in the lesson plan viewer
                List<OfflineResource> groupResources = PelnomexApp.getInstance().getUserResDaoSession()
                        .getOfflineResourceDao().queryBuilder().where(OfflineResourceDao.Properties.Parent_group_id.eq(selectedGroup.getId())).list();
                // With no stored resource there is nothing to open, as for a book not downloaded
                if (groupResources.isEmpty()) {
                    PelnomexUtils.showAlert(this, 0, R.string.book_not_downloaded_for_offline);
                    return;
                }
                Bundle args = new Bundle();
                // The child nodes are the stored resources as JSON; position 0 and the first
                // resource's id make the first resource the starting node.
                args.putString("PARAM_LP_CHILD_NODES_JSON", PelnomexApp.gson().toJson(groupResources));
                args.putInt("PARAM_LP_SELECTED_NODE_POS", 0);
                args.putString("PARAM_LP_SELECTED_NODE_ID", groupResources.get(0).getId());
                // Tells the fragment that these nodes are offline resources.
                args.putSerializable("PARAM_LP_CONTENT_TYPE", LesPlanDetailFragment.CONTENT_TYPE.OFFLINE_RESOURCES);

                Intent offlineContentIntent = new Intent(this, OfflineContentActivity.class);
                offlineContentIntent.putExtras(args);
                // Started for a result with request code 4001.
                startActivityForResult(offlineContentIntent, 4001);
            }
        } else {
            // A group not flagged as downloaded gets the same alert as a group with no stored
            // resources.
            PelnomexUtils.showAlert(this, 0, R.string.book_not_downloaded_for_offline);
        }
    }

    @Override
    public void onClickRenewGroup() {
        showWebAppAlert(this);
    }

    /**
     * Renewal is a web app feature: the alert's text links to it. HomeActivity shows it too.
     */
    static void showWebAppAlert(Context context) {
        String message = context.getString(R.string.webapp_feature);
        SpannableString s = new SpannableString(message);
        // Linkify.ALL turns web addresses, email addresses and phone numbers in the text into
        // clickable spans.
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(s)
                .setPositiveButton(R.string.ok, null)
                .create();
        alertDialog.show();
        // The message view exists only after show(); LinkMovementMethod makes the spans respond to
        // taps, and the null check covers a dialog without the standard message view.
        TextView textView = alertDialog.findViewById(android.R.id.message);
        if (textView != null)
            textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
