/*
 * Shows one lesson image. onCreateView passes the URL to the base class's loadContent. The
 * fragment then handles either a signed URL in onSignedUrlSuccess, which fetches the bitmap
 * through the app's Volley ImageLoader, or a decrypted local file in onDecryptCompleted. Both
 * paths end in showImage, which sets the bitmap, marks the page loaded and sends STARTED if the
 * page is visible. setUserVisibleHint sends FINISHED when the page is left and STARTED when it
 * returns after loading. A signing failure shows an offline alert or a network error alert, and
 * the reload button repeats loadContent.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * Lesson fragment for an image <br><strong>param - PARAM_CONTENT_URL</strong> (relative path, or
 * the encrypted file when offline). Without a URL (unknown types) the page stays empty.
 */
public class LPImageFragment extends LuContentFragment {

    private static final String TAG = LPImageFragment.class.getSimpleName();

    private ImageView ivImage;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.image.toString();

        View view = inflater.inflate(R.layout.fragment_lpimage, container, false);
        ivImage = view.findViewById(R.id.iv_image);

        url = getArguments().getString("PARAM_CONTENT_URL");
        // With no URL nothing is requested, so the page stays empty and is never marked loaded.
        if (url != null)
            loadContent(url);

        return view;
    }

    @Override
    public void onSignedUrlSuccess(String signedUrl) {
        setContentUrl(signedUrl);
        // The loader stays up until this listener gets either a bitmap or an error.
        PelnomexApp.getInstance().getImageLoader().get(signedUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The first, immediate call carries no bitmap unless it was cached.
                if (response.getBitmap() != null) {
                    hideLoader();
                    showImage(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoader();
                // The page stays unloaded after an error, so no STARTED event follows.
                PelnomexUtils.showToast(R.string.load_error_msg, true);
            }
        });
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        hideLoader();
        // Only the message "Device Offline", matched in any case, gets the offline alert. A null
        // or different message falls through to the network alert.
        if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    @Override
    public void onDecryptCompleted(boolean isSuccess, String inputFilePath, String outputFilePath) {
        // The superclass runs first. On failure this fragment adds nothing, so the image stays
        // empty and unloaded.
        super.onDecryptCompleted(isSuccess, inputFilePath, outputFilePath);
        if (isSuccess)
            showImage(BitmapFactory.decodeFile(outputFilePath));
    }

    private void showImage(Bitmap bitmap) {
        // The page may have been left while the image loaded; it is not started then.
        if (getView() == null)
            return;
        ivImage.setImageBitmap(bitmap);
        // Marking the page loaded lets setUserVisibleHint send STARTED when the page becomes
        // visible later.
        setLoaded(true);
        if (getUserVisibleHint() && !isStarted)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Time on the page counts while it is shown: started once the image is there, finished
        // when the page is left.
        if (!isVisibleToUser)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        else if (isLoaded() && !isStarted)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    /**
     * Reload retries the same content URL kept in url, not the signed one.
     */
    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            loadContent(url);
        }
    };
}
