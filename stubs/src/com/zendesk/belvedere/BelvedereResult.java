// Stand-in for com.zendesk.belvedere.BelvedereResult (Zendesk Belvedere file picker, not served by the
// registry): a picked file, copied into the app's cache directory.
package com.zendesk.belvedere;

import android.net.Uri;

import java.io.File;

public class BelvedereResult {
    private final File mFile;

    BelvedereResult(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public Uri getUri() {
        return Uri.fromFile(mFile);
    }
}
