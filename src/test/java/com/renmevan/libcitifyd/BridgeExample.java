package com.renmevan.libcitifyd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renmevan.Bridge;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Plays the React Native bridge for one call from JS, behind the keyfile check (a plain
 * Application and a stand-in manifest, as the tests use). It makes a ReactApplicationContext,
 * takes the packages that RenmevanReactNativeHost hands the bridge, creates and initializes the
 * named native module, finds the named @ReactMethod among the module class's
 * declared methods, as the bridge does, calls it with JSON arguments, and prints the result
 * and every event the module emits to JS.
 * Run: mvn test -Dtest=BridgeExample -Dmodule=CITGateSDK -Dmethod=parseEntryLink -Dargs='["https://..."]'
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeExample
{
    @Test
    public void call() throws Exception
    {
        String moduleName = System.getProperty("module", "CITGateSDK");
        String methodName = System.getProperty("method", "parseEntryLink");
        JSONArray args = new JSONArray(System.getProperty("args", "[\"https://gate.parkingapp.example/i/42?g=7&p=1&s=nfc\"]"));

        Application application = RuntimeEnvironment.getApplication();
        Bridge.startSdk(application);
        ManifestManager manifest = Mockito.mock(ManifestManager.class);
        Mockito.when(manifest.getAppKey()).thenReturn("example");
        Bridge bridge = new Bridge(application);

        NativeModule module = null;
        for (ReactPackage reactPackage : new RenmevanReactNativeHost(application, manifest).getPackages())
        {
            if (reactPackage instanceof TurboReactPackage) continue;
            for (NativeModule candidate : reactPackage.createNativeModules(bridge.context))
            {
                if (module == null && candidate.getName().equals(moduleName)) module = candidate;
            }
        }
        if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
        module.initialize();

        Bridge.Result result = new Bridge.Result();
        Method found = null;
        for (Method method : module.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class))
            {
                found = method;
                method.setAccessible(true);
                List<Object> values = new ArrayList<>();
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < types.length; i++)
                {
                    values.add(types[i] == Promise.class ? result.promise : toJs(args.opt(i)));
                }
                System.out.println("JS calls " + moduleName + "." + methodName + args);
                method.invoke(module, values.toArray());
            }
        }
        if (found == null) throw new IllegalArgumentException("No @ReactMethod " + methodName + " in " + moduleName);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Promise " + result);
        for (Object[] call : bridge.jsCalls())
        {
            System.out.println("Event to JS: " + java.util.Arrays.toString(call));
        }
    }

    /** JSON as the bridge hands it to Java: objects as ReadableMap, arrays as ReadableArray. */
    private static Object toJs(Object json)
    {
        List<Object> values = new ArrayList<>();
        if (json instanceof JSONObject)
        {
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); )
            {
                String key = keys.next();
                values.add(key);
                values.add(toJs(((JSONObject) json).opt(key)));
            }
            return JavaOnlyMap.of(values.toArray());
        }
        if (json instanceof JSONArray)
        {
            for (int i = 0; i < ((JSONArray) json).length(); i++) values.add(toJs(((JSONArray) json).opt(i)));
            return JavaOnlyArray.from(values);
        }
        return json == JSONObject.NULL ? null : json;
    }
}
