/*
 * Fetches the app configuration for a package and the current user with one Volley GET request. On
 * success it stores the result as the app-wide config, and it reports success or failure to an
 * optional listener. The call returns at once, and results arrive later through AppConfigListener.
 */
package com.pelnomex.messagingapp.providers;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.GsonRequest;

import java.util.ArrayList;

public class AppConfigProvider {

    private static final String TAG = "AppConfigProvider";

    private static final String PARAM_PACKAGE_NAME = "packageName";
    private static final String PARAM_UID = "uid";

    /**
     * May be null; both callbacks check it before calling.
     */
    AppConfigListener appConfigListener;

    public AppConfigProvider(AppConfigListener listener) {
        this.appConfigListener = listener;
    }

    public void loadAppConfig(String packageName){

        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_PACKAGE_NAME, packageName));
        params.add(new Pair<>(PARAM_UID, PelnomexApp.userId()));
        // Builds the settings URL from the packageName and uid pairs; the last argument is passed
        // as null.
        String url = UrlBuilder.build(UrlBuilder.Resource.LOAD_APP_SETTINGS,params,null);
        GsonRequest<AppConfig> appConfigRequest = new GsonRequest<>(Request.Method.GET, url, null, AppConfig.class, new Response.Listener<AppConfig>() {
            @Override
            public void onResponse(AppConfig appConfig) {
                // The global config is set before the listener runs, so the listener and later
                // readers of PelnomexApp.appConfig() see the new value.
                PelnomexApp.setAppConfig(appConfig);
                if(appConfigListener != null){
                    appConfigListener.onAppConfigLoaded(appConfig);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves the previously stored config in place and only notifies the
                // listener.
                if(appConfigListener != null){
                    appConfigListener.onAppConfigError(error);
                }
            }
        });

        // Nothing is sent until the request is passed here, and the callbacks run later.
        PelnomexApp.addRequest(appConfigRequest);
    }


    /**
     * Implemented by callers to receive either the loaded config or the Volley error.
     */
    public interface AppConfigListener {
        void onAppConfigLoaded(AppConfig appConfig);
        void onAppConfigError(VolleyError error);
    }
}
