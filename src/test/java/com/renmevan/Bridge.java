package com.renmevan;

import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;

import com.renmevan.libcitifyd.RenmevanModule;
import com.renmevan.libcitifyd.internal.RenmevanInitProvider;
import com.solbeza.reactnativepushnotification.helpers.ReactInstanceManagerHelper;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.mockito.Answers;
import org.mockito.Mockito;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays React Native's bridge, which cannot run on the JVM: a ReactApplicationContext whose
 * CatalystInstance is a proxy, whose JS modules record every call instead of reaching JS.
 */
public class Bridge
{
    public final ReactApplicationContext context;
    private final List<Object[]> mJsCalls = new ArrayList<>();

    public Bridge(Context application)
    {
        context = new ReactApplicationContext(application);
        // A Mockito mock, since a Proxy would load the JNI classes in CatalystInstance's signatures.
        context.initializeWithInstance(Mockito.mock(CatalystInstance.class, invocation ->
            invocation.getMethod().getName().equals("getJSModule")
                ? jsModule(invocation.getArgument(0))
                : Answers.RETURNS_MOCKS.answer(invocation)));
    }

    /**
     * What Android does for the SDK when the process starts: it runs the manifest's
     * RenmevanInitProvider. Android gives every app a native library directory, which SoLoader reads.
     */
    public static void startSdk(Application application)
    {
        application.getApplicationInfo().nativeLibraryDir = application.getDir("lib", Context.MODE_PRIVATE).getPath();
        new RenmevanInitProvider().attachInfo(application, new ProviderInfo());
    }

    /**
     * A fresh process for the SDK: its singletons are kept in static fields, which Robolectric
     * keeps from one test to the next.
     */
    public static void resetSdk() throws Exception
    {
        for (String name : new String[]{"RenmevanImpl.instance", "RenmevanRegistrar.sInstance",
            "RenmevanInstanceManager.sInstance", "PackageProviderManager.sInstance", "internal.TypefaceManager.sInstance"})
        {
            Field field = Class.forName("com.renmevan.libcitifyd." + name.substring(0, name.lastIndexOf('.')))
                .getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        Field helper = ReactInstanceManagerHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        RenmevanModule.sPendingReferralParams.clear();
    }

    /** The data of each RCTDeviceEventEmitter.emit of this event. */
    public List<Object> emitted(String event)
    {
        List<Object> data = new ArrayList<>();
        for (Object[] args : mJsCalls)
        {
            if (args.length == 2 && event.equals(args[0])) data.add(args[1]);
        }
        return data;
    }

    /** The view ids of each RCTEventEmitter.receiveEvent of this event. */
    public List<Integer> viewEvents(String event)
    {
        List<Integer> ids = new ArrayList<>();
        for (Object[] args : mJsCalls)
        {
            if (args.length == 3 && event.equals(args[1])) ids.add((Integer) args[0]);
        }
        return ids;
    }

    public List<Object[]> jsCalls()
    {
        return mJsCalls;
    }

    private Object jsModule(Class<?> type)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(self, method.getName(), args);
            mJsCalls.add(args == null ? new Object[0] : args);
            return null;
        });
    }

    private static Object objectMethod(Object self, String name, Object[] args)
    {
        if (name.equals("equals")) return self == args[0];
        if (name.equals("hashCode")) return System.identityHashCode(self);
        return self.getClass().getName();
    }

    /**
     * A JS promise: records the value it resolves with, or the code and message it is rejected with.
     */
    public static class Result
    {
        public volatile boolean settled;
        public boolean resolved;
        public Object value;
        public String code;
        public String message;

        public final Promise promise = (Promise) Proxy.newProxyInstance(
            Promise.class.getClassLoader(), new Class<?>[]{Promise.class}, (self, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return objectMethod(self, method.getName(), args);
                settled = true;
                resolved = method.getName().equals("resolve");
                if (resolved)
                {
                    value = args[0];
                    return null;
                }
                List<String> strings = new ArrayList<>();
                for (Object arg : args)
                {
                    if (arg instanceof String) strings.add((String) arg);
                    if (arg instanceof Throwable && message == null) message = ((Throwable) arg).getMessage();
                }
                if (strings.size() == 1 && args.length == 1) message = strings.get(0);
                else if (!strings.isEmpty()) code = strings.get(0);
                if (strings.size() > 1) message = strings.get(1);
                return null;
            });

        /**
         * Waits for a promise settled on another thread, as OkHttp's callbacks are, running the
         * main looper meanwhile.
         */
        public Result await() throws InterruptedException
        {
            for (int i = 0; i < 200 && !settled; i++)
            {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            return this;
        }

        @Override
        public String toString()
        {
            if (!settled) return "pending";
            return resolved ? "resolved: " + value : "rejected: " + code + " " + message;
        }
    }
}
