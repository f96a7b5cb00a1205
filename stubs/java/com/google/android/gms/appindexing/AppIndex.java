// Stand-in for App Indexing's AppIndex (play-services-appindexing is not served). API is a real
// Play services Api whose client does nothing and never connects (there is no Play services app
// here); start and end only log the action.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Proxy;

public final class AppIndex {
    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> BUILDER =
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    // A client that answers every call with false, 0 or null: not connected, needs nothing.
                    return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                            new Class<?>[] {Api.Client.class}, (proxy, method, args) -> {
                                Class<?> type = method.getReturnType();
                                if (type == boolean.class) return false;
                                if (type == int.class) return 0;
                                return null;
                            });
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API", BUILDER, CLIENT_KEY);

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action.name + " " + action.appUri);
            return null;
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action.name + " " + action.appUri);
            return null;
        }
    };

    private AppIndex() {
    }
}
