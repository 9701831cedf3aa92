package com.pelnomex.messagingapp.fragments.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.group.LPMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Lists the bookmarked units (or offline pages) by name, in page order; tapping one hands its node
 * id and meta to the listener.
 */
public class BookmarksDialogFragment extends DialogFragment {

    private HashMap<String, LPMeta> mBookmarks;
    private OnBookmarkSelectedListener mListener;

    public interface OnBookmarkSelectedListener {
        void onBookmarkSelected(String nodeId, LPMeta meta);
    }

    public static BookmarksDialogFragment newInstance(HashMap<String, LPMeta> bookmarks, OnBookmarkSelectedListener listener) {
        BookmarksDialogFragment fragment = new BookmarksDialogFragment();
        fragment.mBookmarks = bookmarks;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> nodeIds = new ArrayList<>(mBookmarks.keySet());
        Collections.sort(nodeIds, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return mBookmarks.get(first).getPageIndex() - mBookmarks.get(second).getPageIndex();
            }
        });

        String[] names = new String[nodeIds.size()];
        for (int i = 0; i < nodeIds.size(); i++)
            names[i] = mBookmarks.get(nodeIds.get(i)).getName();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bookmarks)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onBookmarkSelected(nodeIds.get(which), mBookmarks.get(nodeIds.get(which)));
                    }
                })
                .create();
    }
}
