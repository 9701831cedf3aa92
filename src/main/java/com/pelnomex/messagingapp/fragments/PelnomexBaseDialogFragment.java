package com.pelnomex.messagingapp.fragments;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PelnomexBaseDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        // Add the dialog in its own transaction, committed allowing state loss
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // Unlike commit(), this does not throw once the host has saved its state, but the added
        // dialog can be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
