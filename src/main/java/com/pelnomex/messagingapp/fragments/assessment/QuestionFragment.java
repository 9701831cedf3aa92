/*
 * Empty common base type for the member question page fragments.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import androidx.fragment.app.Fragment;

public class QuestionFragment extends Fragment {

}
