// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Play services base; the vendor
// repository is not reachable here). There are no Google Play services to bind to, so connect()
// reports SERVICE_MISSING to the connection-failed listeners (on the main thread); disconnect()
// drops a report not yet sent.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract Context getContext();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API goes into a list that build never reads, so adding it has no effect here.
         */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        /**
         * These callbacks are never called in this stub, since build passes on only the failure
         * listeners; the library client calls onConnected after a successful connection.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            final List<OnConnectionFailedListener> failed = new ArrayList<>(failedListeners);
            return new GoogleApiClient() {
                private final Handler main = new Handler(Looper.getMainLooper());

                @Override
                public void connect() {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                            for (OnConnectionFailedListener listener : failed) {
                                listener.onConnectionFailed(result);
                            }
                        }
                    });
                }

                @Override
                public void disconnect() {
                    main.removeCallbacksAndMessages(null);
                }

                @Override
                public Context getContext() {
                    return appContext;
                }
            };
        }
    }
}
