/*
 * Stand-in for the push library's GCM listener service: no served package holds this package, and
 * GCM itself is not served. It hands each message to JS, as a "pushNotificationReceived" event with
 * the message's data, through the React instance that ReactInstanceManagerHelper selects for the
 * message's "appKey" (the first host when it has none). Nothing happens while no React context runs.
 */
package com.solbeza.reactnativepushnotification.modules;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.solbeza.reactnativepushnotification.helpers.ReactInstanceManagerHelper;

public class RNPushNotificationListenerServiceGcm extends Service {

    public void onMessageReceived(String from, Bundle bundle) {
        ReactInstanceManager instanceManager =
            ReactInstanceManagerHelper.getInstance().get(bundle.getString("appKey"));
        ReactContext context = instanceManager != null ? instanceManager.getCurrentReactContext() : null;
        if (context == null) {
            return;
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("pushNotificationReceived", Arguments.fromBundle(bundle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
