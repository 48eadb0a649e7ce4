/*
 * On a connectivity broadcast, once an active connected network exists, sends each item of the
 * list returned by y.d().a() through the request manager. When a send completes, the item's a()
 * value is passed to requestQueue.a, unless the send failed with an exception of type b. The
 * method returns early with no connectivity service, no connection, an empty list, or no request
 * manager.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pushwoosh.a.y;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.network.RequestManager;
import com.pushwoosh.internal.network.a;
import com.pushwoosh.internal.network.b;
import com.pushwoosh.internal.network.h;

import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            return;
        }

        h requestQueue = y.d();
        List<a> queue = requestQueue.a();
        if (queue.isEmpty()) {
            return;
        }

        RequestManager requestManager = NetworkModule.getRequestManager();
        if (requestManager == null) {
            return;
        }

        for (final a request : queue) {
            requestManager.sendRequest(request, result -> {
                // Failures of any other exception type take the same path as success.
                if (!result.isSuccess() && result.getException() instanceof b) {
                    return;
                }
                requestQueue.a(request.a());
            });
        }
    }
}
