// Stand-in for com.zendesk.belvedere.BelvedereIntent (Zendesk Belvedere file picker, not served by the
// registry): an intent to pick from one source, with its request code.
package com.zendesk.belvedere;

import android.content.Intent;

public class BelvedereIntent {
    private final Intent mIntent;
    private final int mRequestCode;
    private final BelvedereSource mSource;

    BelvedereIntent(Intent intent, int requestCode, BelvedereSource source) {
        mIntent = intent;
        mRequestCode = requestCode;
        mSource = source;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public BelvedereSource getSource() {
        return mSource;
    }
}
