/*
 * Finishes an offline download once DownloadManager reports it. The matching OfflineResource row
 * is found by download id, and a successful file is encrypted into the resource's offline path.
 * The encryption callback then deletes the plain file, marks the resource and its group as
 * downloaded, and tells the user and local listeners. A failed download or a failed encryption
 * deletes the resource row and shows a failure toast. onReceive stores the context and the
 * resource in fields that onEncryptCompleted later reads, so the callback depends on onReceive
 * having run first.
 */
package com.pelnomex.messagingapp.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineGroupDao;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.File;

public class ContentDownloadReceiver extends BroadcastReceiver implements EncryptionUtils.EncryptDecrypCompletedListener {

    private long downloadId;
    private DownloadManager downloadManager;
    private Context mContext;
    /**
     * Set in onReceive and read by onEncryptCompleted; null when no row has this download id.
     */
    private OfflineResource offlineRes;

    public ContentDownloadReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // get the download id from the broadcast
        downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        // initiate the download manager
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        // unique() gives the single row with this download id or null; if the broadcast lacks the
        // extra, the id defaults to 0.
        offlineRes = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().queryBuilder()
                .where(OfflineResourceDao.Properties.DownloadId.eq(downloadId))
                .unique();

        Cursor c = downloadManager.query(query);
        // An empty cursor, such as one for an id the manager no longer knows, skips both branches
        // and only closes the cursor.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The early return closes the cursor itself because the close at the end of
                    // the method is skipped.
                    if (offlineRes == null) {
                        c.close();
                        return;
                    }

                    String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String resourceLocalPath = Uri.parse(localUri).getPath();
                    // The plain file path comes from the download's local URI; the encrypted copy
                    // goes to the resource's offline path, and this receiver is notified when it
                    // is done.
                    EncryptionUtils.enCrypt(resourceLocalPath, PelnomexUtils.offlineResourcePath(context, offlineRes.getId()), this);
                    break;

                default:
                    // any other status is treated as a failure
                    if (offlineRes != null) {
                        //if inconsistency is found, remove offline resource on download fail
                        PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().delete(offlineRes);
                        PelnomexUtils.showToast(PelnomexApp.getInstance().getString(R.string.offline_download_failed_msg, offlineRes.getName()), true);
                    }

                    break;
            }


        }
        c.close();
    }

    @Override
    public void onEncryptCompleted(boolean success, String resourceLocalPath, String resourceTargetPath) {
        //delete actual file replaced with enc file
        new File(resourceLocalPath).delete();

        // A book that could not be encrypted cannot be opened: handled like a failed download
        if (!success) {
            // Failed encryption gets the same cleanup as a failed download: the row is removed and
            // a toast names the resource.
            PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().delete(offlineRes);
            PelnomexUtils.showToast(PelnomexApp.getInstance().getString(R.string.offline_download_failed_msg, offlineRes.getName()), true);
            return;
        }

        //mark the resource as downloaded in the database
        offlineRes.setIsDownloadComplete(true);
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().update(offlineRes);
        // The group is looked up by an Id equal to the resource's id, so a resource only marks the
        // group that shares its id.
        OfflineGroup offlineGroup = PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao().queryBuilder().where(OfflineGroupDao.Properties.Id.eq(offlineRes.getId())).unique();
        if (offlineGroup != null) {
            offlineGroup.setIsDownloaded(true);
            PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao().update(offlineGroup);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // An empty string is used as the app id when none was stored.
            String appId = preferences.getString("PARAM_APP_ID", "");
            GroupProvider gp = new GroupProvider();
            gp.persistOfflineDownload(appId, offlineGroup.getId(), offlineGroup.getLessPlanId());
        }

        String formattedMsg = PelnomexApp.getInstance().getString(R.string.offline_download_completed_msg, offlineRes.getName());
        PelnomexUtils.showToast(formattedMsg, true);

        //notify local listeners that the download completed
        Intent intent = new Intent("com.ebook.messagingapp.ACTION_DOWNLOAD_COMPLETED");
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // hear about the completion.
        LocalBroadcastManager.getInstance(PelnomexApp.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onDecryptCompleted(boolean success, String resourceLocalPath, String resourceTargetPath) {

    }
}
