/*
 * Robolectric tests of the app shell. Session files in the snappydb directory become the SDK auth
 * token and are deleted when JS clears auth data. GCM pushes are split between Intercom and the
 * React instance picked by app key. Each test starts from reset SDK singletons, an SDK started as
 * at process start, and a MainApplication attached to Robolectric's context.
 */
package com.renmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.renmevan.intercom.PushNotificationListenerServiceGcm;
import com.renmevan.libcitifyd.AuthToken;
import com.renmevan.libcitifyd.ManifestManager;
import com.renmevan.libcitifyd.Renmevan;
import com.renmevan.libcitifyd.RenmevanModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;
import com.solbeza.reactnativepushnotification.helpers.ReactInstanceManagerHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppShellTest
{
    private Application android;
    private MainApplication app;
    private File store;

    @Before
    public void setUp() throws Exception
    {
        // Reset comes before the start, so no token or push selector from an earlier test survives
        // into this one.
        Bridge.resetSdk();
        android = RuntimeEnvironment.getApplication();
        Bridge.startSdk(android);
        // MainApplication's own start ends at the keyfile check; its parts run on an attached one.
        app = new MainApplication();
        // attach is Application's hidden method, reached by reflection; it gives app a base
        // context without running its onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
            ReflectionHelpers.ClassParameter.from(Context.class, android.getBaseContext()));
        store = new File(android.getFilesDir(), "snappydb");
        // Created up front so Files.write in storeSession finds its directory.
        store.mkdirs();
    }

    private void storeSession(String user) throws Exception
    {
        Files.write(new File(store, "session_token").toPath(), "tok".getBytes());
        Files.write(new File(store, "session_user").toPath(), user.getBytes());
    }

    private void clearAuthDataFromJs()
    {
        // clearAuthData only calls the listener registered with RenmevanImpl, so the mocked
        // manifest is never touched.
        new RenmevanModule(new Bridge(android).context, Mockito.mock(ManifestManager.class)).clearAuthData();
    }

    @Test
    public void nativeSessionBecomesTheAuthTokenAndIsDeletedWhenJsClearsIt() throws Exception
    {
        // The user JSON has an integer id of 12, which becomes data.userId; the token file's text
        // "tok" becomes accessToken.
        storeSession("{\"id\": 12, \"name\": \"Ann\"}");
        app.initNativeAuthToken();

        AuthToken token = Renmevan.getInstance().getAuthToken();
        assertEquals("renmevan", token.type);
        NativeAuthToken data = (NativeAuthToken) token.data;
        assertEquals("tok", data.accessToken);
        assertEquals(12, data.userId);
        assertTrue(data.clearWhenAcknowledged);

        // The token is marked clearWhenAcknowledged, so JS calling clearAuthData deletes both
        // session files.
        clearAuthDataFromJs();
        assertFalse(new File(store, "session_token").exists());
        assertFalse(new File(store, "session_user").exists());
    }

    @Test
    public void noSessionOrAUserWithoutIntegerIdSetsNoTokenButClearingStillWorks() throws Exception
    {
        app.initNativeAuthToken();
        assertNull(Renmevan.getInstance().getAuthToken());

        // A string id counts as no user, so no token is set even with both files present.
        storeSession("{\"id\": \"twelve\"}");
        app.initNativeAuthToken();
        assertNull(Renmevan.getInstance().getAuthToken());

        // The clear listener acts even though no token was set, and still deletes the user file.
        clearAuthDataFromJs();
        assertFalse(new File(store, "session_user").exists());
    }

    @Test
    public void intercomPushesGoToIntercomAndOthersToTheSelectedReactInstance()
    {
        Bridge bridge = new Bridge(android);
        ReactInstanceManager instance = Mockito.mock(ReactInstanceManager.class);
        Mockito.when(instance.getCurrentReactContext()).thenReturn(bridge.context);
        // Only app key parking maps to the mocked instance, whose context is the recording bridge;
        // any other key gets null.
        ReactInstanceManagerHelper.getInstance().setSelector(appKey -> "parking".equals(appKey) ? instance : null);
        PushNotificationListenerServiceGcm service =
            Robolectric.buildService(PushNotificationListenerServiceGcm.class).create().get();

        Bundle intercom = new Bundle();
        intercom.putString("receiver", "intercom_sdk");
        intercom.putString("intercom_push_type", "notification");
        // Marked for Intercom, so nothing is emitted to JS even with a known app key.
        intercom.putString("appKey", "parking");
        service.onMessageReceived("sender", intercom);
        assertTrue(bridge.emitted("pushNotificationReceived").isEmpty());

        Bundle message = new Bundle();
        message.putString("appKey", "parking");
        message.putString("title", "Gate opened");
        service.onMessageReceived("sender", message);
        assertEquals("Gate opened", ((ReadableMap) bridge.emitted("pushNotificationReceived").get(0)).getString("title"));

        // The same bundle for an app key with no instance: nothing new is emitted, so the count
        // stays at 1.
        message.putString("appKey", "other");
        service.onMessageReceived("sender", message);
        assertEquals(1, bridge.emitted("pushNotificationReceived").size());
    }
}
