/*
 * Base for login steps: it returns the host as LoginActivity and swaps a Next button for a
 * progress bar while work runs. Subclasses must assign btnNext and progressBar before calling
 * startLoading or stopLoading.
 */
package com.pelnomex.messagingapp.fragments.base;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelnomex.messagingapp.activities.LoginActivity;

public class LoginFragment extends Fragment {
    public Button btnNext;
    public ProgressBar progressBar;

    public LoginActivity loginActivity(){
        return ((LoginActivity) getActivity());
    }


    public void startLoading(){
        btnNext.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading(){
        btnNext.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
