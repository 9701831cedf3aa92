/*
 * Builds a dialog with no title whose only content is an indeterminate ProgressBar, so the spinner
 * alone shows over the screen.
 */
package com.pelnomex.messagingapp.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

/**
 * Modal spinner shown by PelnomexBaseActivity.showLoader over the whole screen.
 */
public class LoaderDialogFragment extends PelnomexBaseDialogFragment {
    private static final String TAG = "LoaderDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(requireActivity()));
        // The transparent background removes the dialog's default window frame, leaving only the
        // spinner visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
