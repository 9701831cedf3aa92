/*
 * A dialog with a toolbar title and a close icon that dismisses it.
 */
package com.pelnomex.messagingapp.fragments.downloadTCC;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.pelnomex.messagingapp.R;

public class DownloadTCCFragment extends DialogFragment {
        ImageView closeDialog ;


        /**
         * The framework recreates fragments through this no-argument constructor, so it must stay
         * public.
         */
        public DownloadTCCFragment() {
            // Required empty public constructor
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        public static DownloadTCCFragment newInstance() {
            return new DownloadTCCFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            final View view =  inflater.inflate(R.layout.fragment_download_tcc, container, false);
            // A transparent window background lets the inflated layout's own background set the
            // dialog's look.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Toolbar toolBar = view.findViewById(R.id.toolbar);
            closeDialog = view.findViewById(R.id.iv_img_close);
            // The listener field is already set here, because field initializers run when the
            // fragment is constructed.
            closeDialog.setOnClickListener(closeDialogListener);

            toolBar.setTitle(R.string.download_tcc);
            return view;
        }
        /**
         * Dismissing through the outer instance removes the dialog fragment, not just the window.
         */
        private View.OnClickListener closeDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadTCCFragment.this.dismiss();
            }
        };
    }
