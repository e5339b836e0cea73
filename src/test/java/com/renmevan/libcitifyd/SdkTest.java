/*
 * Checks the SDK's core wiring: RenmevanModule events and auth tokens, deep links to registered
 * listeners, and referral params held until a module for the right app key initializes. It also
 * checks the packages a host hands the bridge, options that lock once packages exist, hosts per
 * keyfile with the push selector, and RenmevanActivity. Several tests read or write singletons
 * directly, such as RenmevanImpl, RenmevanRegistrar and RenmevanModule.sPendingReferralParams.
 * Their state lasts across tests, so setUp resets the SDK, starts it again and makes a fresh
 * Bridge.
 */
package com.renmevan.libcitifyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renmevan.Bridge;
import com.renmevan.libcitifyd.internal.DeepLinkListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.shell.MainReactPackage;
import com.microsoft.codepush.react.CodePush;
import com.solbeza.reactnativepushnotification.helpers.ReactInstanceManagerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
public class SdkTest
{
    private Application app;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception
    {
        // Without this reset, options locked by an earlier test's getPackages call would make
        // optionsTakeEffectBeforePackagesAndAreRefusedAfter fail at its first setter.
        Bridge.resetSdk();
        app = RuntimeEnvironment.getApplication();
        Bridge.startSdk(app);
        bridge = new Bridge(app);
    }

    static ManifestManager manifest(String appKey)
    {
        // Only getAppKey is stubbed; every other method returns Mockito's defaults, such as null
        // for objects.
        ManifestManager manifest = Mockito.mock(ManifestManager.class);
        Mockito.when(manifest.getAppKey()).thenReturn(appKey);
        return manifest;
    }

    private RenmevanModule liveModule(String appKey)
    {
        // Modules built here are initialized;
        // pendingParamsAreDeliveredWhenTheirHostsModuleInitializes builds one without it to see
        // what initialize adds.
        RenmevanModule module = new RenmevanModule(bridge.context, manifest(appKey));
        module.initialize();
        return module;
    }

    @Test
    public void authTokenReachesJsAndLogoutClearsIt()
    {
        RenmevanModule module = liveModule("app");
        // Setting the token emits renmevan.authTokenReceived with a token map whose type and data
        // are the two values given to AuthToken.create.
        Renmevan.getInstance().setAuthToken(AuthToken.create("renmevan", "secret"));

        ReadableMap token = ((ReadableMap) bridge.emitted("renmevan.authTokenReceived").get(0)).getMap("token");
        assertEquals("renmevan", token.getString("type"));
        assertEquals("secret", token.getString("data"));
        Bridge.Result result = new Bridge.Result();
        module.getAuthToken(result.promise);
        assertEquals("renmevan", ((ReadableMap) result.value).getString("type"));

        // logout emits the event again with no token key, and getAuthToken afterwards resolves
        // with null.
        module.logout();
        ReadableMap afterLogout = (ReadableMap) bridge.emitted("renmevan.authTokenReceived").get(1);
        assertFalse(afterLogout.hasKey("token"));
        Bridge.Result cleared = new Bridge.Result();
        module.getAuthToken(cleared.promise);
        assertTrue(cleared.resolved);
        assertNull(cleared.value);
    }

    @Test
    public void deepLinkReachesLiveModulesAndSkipsCollectedListeners() throws Exception
    {
        RenmevanModule module = liveModule("app");
        // The listener list is private, so it is read by reflection; the added entry's referent is
        // already null, as after garbage collection.
        List<WeakReference<DeepLinkListener>> listeners =
            ReflectionHelpers.getField(RenmevanImpl.getInstance(), "mDeeplinkListeners");
        listeners.add(new WeakReference<>(null));

        Renmevan.getInstance().handleDeeplink(new JSONObject("{\"campaign\": \"winter\"}"), "https://x.example/l");

        assertEquals("winter", ((ReadableMap) bridge.emitted("renmevan.deepLink").get(0)).getString("campaign"));
        // Only the module's entry remains afterwards, so delivering a deep link also removes
        // entries whose listener is gone.
        assertEquals(1, listeners.size());
        assertSame(module, listeners.get(0).get());
    }

    @Test
    public void pendingParamsAreDeliveredWhenTheirHostsModuleInitializes() throws Exception
    {
        // The params are held under the app key "app".
        RenmevanModule.sPendingReferralParams.put("app", new JSONObject("{\"ref\": 7}"));
        RenmevanModule module = new RenmevanModule(bridge.context, manifest("app"));
        // A module for key "other" initializes first and leaves them untouched, so nothing is
        // emitted yet.
        liveModule("other");
        assertTrue(bridge.emitted("renmevan.deepLink").isEmpty());

        module.initialize();

        assertEquals(7, ((ReadableMap) bridge.emitted("renmevan.deepLink").get(0)).getInt("ref"));
        // Delivered params are removed from the map.
        assertTrue(RenmevanModule.sPendingReferralParams.isEmpty());
    }

    @Test
    public void hostHandsTheBridgeEveryPackage()
    {
        // The provider adds one package with empty module and view manager lists.
        RenmevanInternalBridge.addPackageProviders(() -> java.util.Collections.singletonList(new ReactPackage()
        {
            public List<NativeModule> createNativeModules(com.facebook.react.bridge.ReactApplicationContext c) { return new ArrayList<>(); }
            public List<com.facebook.react.uimanager.ViewManager> createViewManagers(com.facebook.react.bridge.ReactApplicationContext c) { return new ArrayList<>(); }
        }));
        List<ReactPackage> packages = new RenmevanReactNativeHost(app, manifest("app")).getPackages();

        List<Class<?>> types = new ArrayList<>();
        for (ReactPackage reactPackage : packages) types.add(reactPackage.getClass());
        assertEquals(MainReactPackage.class, types.get(0));
        assertEquals(RenmevanPackage.class, types.get(1));
        assertEquals(GatePackage.class, types.get(2));
        // Index 3 has no class check because it holds an anonymous class; CodePush comes last,
        // making five packages.
        assertEquals(CodePush.class, types.get(4));
        assertEquals(5, types.size());

        List<String> names = new ArrayList<>();
        // Native modules are listed before view managers, and assertEquals compares the whole list
        // in order.
        for (NativeModule module : packages.get(1).createNativeModules(bridge.context)) names.add(module.getName());
        for (Object manager : packages.get(1).createViewManagers(bridge.context))
        {
            names.add(((com.facebook.react.uimanager.ViewManager<?, ?>) manager).getName());
        }
        assertEquals(java.util.Arrays.asList("CITRenmevan", "CITSetApi", "BluetoothBridge",
            "CITTouchable", "CITSegmentedCircle", "CITSwipeableView"), names);
    }

    @Test
    public void optionsTakeEffectBeforePackagesAndAreRefusedAfter()
    {
        // These options are set before any host has built its packages.
        Renmevan.getInstance().disableAutomaticUpdates();
        Renmevan.getInstance().disableAnalytics();
        Renmevan.getInstance().setAutoBranchIntegrationEnabled(false);

        List<ReactPackage> packages = new RenmevanReactNativeHost(app, manifest("app")).getPackages();
        // With automatic updates disabled, the list holds no CodePush package.
        for (ReactPackage reactPackage : packages) assertFalse(reactPackage instanceof CodePush);
        assertEquals(false, new RenmevanModule(bridge.context, manifest("app")).getConstants().get("ANALYTICS_ENABLED"));
        assertFalse(RenmevanImpl.getInstance().isAutoBranchIntegrationEnabled());

        // Once getPackages has run, every setter throws IllegalStateException, even
        // disableAutomaticUpdates repeating a value already in effect.
        for (Runnable option : new Runnable[]{
            () -> Renmevan.getInstance().disableAutomaticUpdates(),
            () -> Renmevan.getInstance().disableAnalytics(),
            () -> Renmevan.getInstance().setAutoBranchIntegrationEnabled(true)})
        {
            try
            {
                option.run();
                fail("an option was changed after the packages were created");
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void hostsPerKeyfileAndThePushSelector()
    {
        // Manifests go straight into the registrar's map, without going through registerKeyfile.
        RenmevanRegistrar.getInstance().mManifests.put("a.key", manifest("a"));
        RenmevanRegistrar.getInstance().mManifests.put("b.key", manifest("b"));
        ReactInstanceManagerHelper selector = ReactInstanceManagerHelper.getInstance();
        // With no host yet, the selector returns null.
        assertNull(selector.get(null));

        RenmevanReactNativeHost a = RenmevanInstanceManager.getInstance().createOrGetInstance("a.key");
        RenmevanReactNativeHost b = RenmevanInstanceManager.getInstance().createOrGetInstance("b.key");
        // A running React instance needs the native JS engine: each host gets a stand-in one.
        ReflectionHelpers.setField(a, "mReactInstanceManager", Mockito.mock(ReactInstanceManager.class));
        ReflectionHelpers.setField(b, "mReactInstanceManager", Mockito.mock(ReactInstanceManager.class));
        // createOrGetInstance returns the existing host for a keyfile it already knows.
        assertSame(a, RenmevanInstanceManager.getInstance().createOrGetInstance("a.key"));
        // selector.get takes an app key: "b" gives host b's manager, while null gives a's while a
        // exists and b's once a is destroyed.
        assertSame(b.getReactInstanceManager(), selector.get("b"));
        assertSame(a.getReactInstanceManager(), selector.get(null));

        RenmevanInstanceManager.getInstance().destroyInstance(a);
        // destroyInstance also removes the keyfile's entry, so the lookup for a.key is null.
        assertNull(RenmevanInstanceManager.getInstance().getInstanceFor("a.key"));
        assertSame(b.getReactInstanceManager(), selector.get(null));
    }

    @Test
    public void activityRunsOnItsKeyfilesHostAndParksReferralParamsUntilReactIsReady() throws Exception
    {
        ManifestManager manifest = manifest("app");
        Mockito.when(manifest.getBranchKey()).thenReturn("key_test_branch");
        RenmevanRegistrar.getInstance().mManifests.put("renmevan.key", manifest);
        // The host for renmevan.key is the one RenmevanActivity starts, as the verify at the end
        // shows.
        RenmevanReactNativeHost host = RenmevanInstanceManager.getInstance().createOrGetInstance("renmevan.key");
        ReactInstanceManager instance = Mockito.mock(ReactInstanceManager.class);
        ReflectionHelpers.setField(host, "mReactInstanceManager", instance);

        RenmevanActivity activity = Robolectric.buildActivity(RenmevanActivity.class).setup().get();
        // The mocked manager's getCurrentReactContext returns null by default, so the params are
        // held under the manifest's app key "app".
        activity.handleReferralParams(new JSONObject("{\"ref\": 1}"));
        assertEquals(1, RenmevanModule.sPendingReferralParams.get("app").getInt("ref"));

        RenmevanModule module = liveModule("app");
        // Now the manager returns the bridge context, and its catalyst instance hands back the
        // live module, so the next params go to JS at once.
        Mockito.when(instance.getCurrentReactContext()).thenReturn(bridge.context);
        Mockito.doReturn(module).when(bridge.context.getCatalystInstance()).getNativeModule(RenmevanModule.class);
        activity.handleReferralParams(new JSONObject("{\"ref\": 2}"));
        // Index 1, because index 0 holds the ref 1 params that liveModule delivered when it
        // initialized the "app" module.
        assertEquals(2, ((ReadableMap) bridge.emitted("renmevan.deepLink").get(1)).getInt("ref"));
        // Starting the activity made the host create its React context in the background.
        Mockito.verify(instance).createReactContextInBackground();
    }
}
