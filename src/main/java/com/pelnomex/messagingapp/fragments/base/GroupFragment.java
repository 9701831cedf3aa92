/*
 * Base fragment that returns its host activity cast to GroupHomeActivity; any other host throws
 * ClassCastException.
 */
package com.pelnomex.messagingapp.fragments.base;

import androidx.fragment.app.Fragment;

import com.pelnomex.messagingapp.activities.GroupHomeActivity;

public class GroupFragment extends Fragment {

    public GroupHomeActivity groupHomeActivity(){
        return ((GroupHomeActivity) getActivity());
    }

}
