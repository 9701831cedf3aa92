/*
 * Shows a list dialog of bookmarks. newInstance writes the map of node id to LPMeta into the
 * arguments as Gson JSON and keeps the listener in a field. onCreateDialog reads the map back and,
 * if no listener is set, uses the parent fragment. It then sorts the node ids by page index and
 * turns them into row labels. A tap maps the row position back through that same sorted id list,
 * so each label stays paired with its id and meta.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.reflect.TypeToken;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.LPMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Lists the bookmarked units (or offline pages) by name, in page order; tapping one hands its node
 * id and meta to the listener. The bookmarks travel in the arguments, and a dialog the system
 * recreates takes its parent fragment as the listener, so it lists and selects as before.
 */
public class BookmarksDialogFragment extends DialogFragment {

    private static final String ARG_BOOKMARKS = "bookmarks";
    private HashMap<String, LPMeta> mBookmarks;
    private OnBookmarkSelectedListener mListener;

    public interface OnBookmarkSelectedListener {
        void onBookmarkSelected(String nodeId, LPMeta meta);
    }

    public static BookmarksDialogFragment newInstance(HashMap<String, LPMeta> bookmarks, OnBookmarkSelectedListener listener) {
        BookmarksDialogFragment fragment = new BookmarksDialogFragment();
        Bundle args = new Bundle();
        // The map is kept as a JSON string because arguments survive recreation, while the
        // mListener field set below does not.
        args.putString(ARG_BOOKMARKS, PelnomexApp.gson().toJson(bookmarks));
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mBookmarks = PelnomexApp.gson().fromJson(getArguments().getString(ARG_BOOKMARKS),
                new TypeToken<HashMap<String, LPMeta>>() {}.getType());
        // The field is empty only when the dialog was created without newInstance, so the parent
        // fragment then acts as the listener.
        if (mListener == null && getParentFragment() instanceof OnBookmarkSelectedListener)
            mListener = (OnBookmarkSelectedListener) getParentFragment();
        final ArrayList<String> nodeIds = new ArrayList<>(mBookmarks.keySet());
        Collections.sort(nodeIds, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                // The sort is ascending by page index. For example, bookmarks on pages 5 and 2
                // give 5 - 2 = 3, so the page-2 entry is listed first.
                return mBookmarks.get(first).getPageIndex() - mBookmarks.get(second).getPageIndex();
            }
        });

        // names[i] is the label for nodeIds.get(i), and setItems reports that same index as which.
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
