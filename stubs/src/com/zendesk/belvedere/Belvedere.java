// Stand-in for com.zendesk.belvedere.Belvedere (Zendesk Belvedere file picker 1.x, not served by the
// registry): builds the gallery (ACTION_GET_CONTENT) and camera intents, shows a simple chooser, and copies the
// picked files (file:// or content:// Uris, one or several through ClipData) into the app's cache directory.
package com.zendesk.belvedere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Belvedere {
    private static final String TAG = "Belvedere";

    private final Context mContext;
    private final String mContentType;
    private final List<BelvedereSource> mSources;
    private final boolean mAllowMultiple;
    private final int mGalleryRequestCode;
    private final int mCameraRequestStart;
    private final int mCameraRequestEnd;
    private File mCameraFile;

    private Belvedere(Builder builder) {
        mContext = builder.mContext;
        mContentType = builder.mContentType;
        mSources = Arrays.asList(builder.mSources);
        mAllowMultiple = builder.mAllowMultiple;
        mGalleryRequestCode = builder.mGalleryRequestCode;
        mCameraRequestStart = builder.mCameraRequestStart;
        mCameraRequestEnd = builder.mCameraRequestEnd;
    }

    public static Builder from(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private String mContentType = "*/*";
        private BelvedereSource[] mSources = {BelvedereSource.Gallery, BelvedereSource.Camera};
        private boolean mAllowMultiple = true;
        private int mGalleryRequestCode = 1602;
        private int mCameraRequestStart = 1603;
        private int mCameraRequestEnd = 1653;

        Builder(Context context) {
            mContext = context;
        }

        public Builder withContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder withSource(BelvedereSource... sources) {
            mSources = sources;
            return this;
        }

        public Builder withAllowMultiple(boolean allowMultiple) {
            mAllowMultiple = allowMultiple;
            return this;
        }

        public Builder withGalleryRequestCode(int requestCode) {
            mGalleryRequestCode = requestCode;
            return this;
        }

        public Builder withCameraRequestCode(int startRequestCode, int endRequestCode) {
            mCameraRequestStart = startRequestCode;
            mCameraRequestEnd = endRequestCode;
            return this;
        }

        public Belvedere build() {
            return new Belvedere(this);
        }
    }

    // Gallery first, then camera, as far as the sources allow. The camera writes into a new cache file.
    public List<BelvedereIntent> getBelvedereIntents() {
        List<BelvedereIntent> intents = new ArrayList<>();
        if (mSources.contains(BelvedereSource.Gallery)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mContentType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mAllowMultiple);
            intents.add(new BelvedereIntent(intent, mGalleryRequestCode, BelvedereSource.Gallery));
        }
        if (mSources.contains(BelvedereSource.Camera)) {
            mCameraFile = new File(storageDir(), "camera_image_" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
            intents.add(new BelvedereIntent(intent, mCameraRequestStart, BelvedereSource.Camera));
        }
        return intents;
    }

    // One source starts at once; several are offered in a plain list dialog. The activity gets the result.
    public void showDialog(FragmentManager fragmentManager) {
        // fragmentManager is never used: the chooser below is a plain AlertDialog on mContext. The
        // library shows its chooser as a dialog fragment through that manager.
        final List<BelvedereIntent> intents = getBelvedereIntents();
        if (intents.size() == 1) {
            start(intents.get(0));
            return;
        }
        String[] names = new String[intents.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = intents.get(i).getSource().name();
        new AlertDialog.Builder(mContext)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start(intents.get(which));
                    }
                })
                .show();
    }

    private void start(BelvedereIntent intent) {
        ((Activity) mContext).startActivityForResult(intent.getIntent(), intent.getRequestCode());
    }

    // Hands the picked files to the callback at once; an empty list when nothing was picked.
    public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data,
                                             BelvedereCallback<List<BelvedereResult>> callback) {
        // Files are copied on the calling thread before the callback runs. The library resolves
        // them in a background task and calls back later.
        List<BelvedereResult> results = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == mGalleryRequestCode && data != null) {
                List<Uri> uris = new ArrayList<>();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++)
                        uris.add(clipData.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                for (Uri uri : uris) {
                    try {
                        results.add(new BelvedereResult(copyToCache(uri)));
                    } catch (IOException e) {
                        Log.e(TAG, "Could not copy " + uri, e);
                    }
                }
            } else if (requestCode >= mCameraRequestStart && requestCode <= mCameraRequestEnd
                    && mCameraFile != null && mCameraFile.exists()) {
                results.add(new BelvedereResult(mCameraFile));
            }
        }
        callback.success(results);
    }

    private File storageDir() {
        File dir = new File(mContext.getCacheDir(), "belvedere-data");
        dir.mkdirs();
        return dir;
    }

    private File copyToCache(Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        InputStream in;
        if ("file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0))
                    name = cursor.getString(0);
                cursor.close();
            }
            in = mContext.getContentResolver().openInputStream(uri);
        }
        File file = new File(storageDir(), name);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
