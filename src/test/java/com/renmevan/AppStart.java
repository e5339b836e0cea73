package com.renmevan;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, under Robolectric: the application and content provider from
 * the manifest, then MainActivity with its launch intent. Prints what happens. With no validly
 * signed keyfile the start ends at the keyfile check, with its own message.
 * Run: mvn test -Dtest=AppStart
 */
public class AppStart
{
    @Test
    public void start()
    {
        Result result = new JUnitCore().run(Request.method(Launch.class, "launch"));
        for (Failure failure : result.getFailures())
        {
            System.out.println("The app stopped at start:");
            for (Throwable cause = failure.getException(); cause != null; cause = cause.getCause())
            {
                System.out.println("  " + cause + (cause.getCause() == null ? " at " + cause.getStackTrace()[0] : ""));
            }
        }
    }

    /**
     * Robolectric installs no content providers, so this does what Android does when the process
     * starts: the application is made and attached, the manifest's providers are created on it,
     * then its onCreate runs, then the launcher activity starts.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = Application.class)
    public static class Launch
    {
        @Test
        public void launch() throws Exception
        {
            Application android = RuntimeEnvironment.getApplication();
            PackageInfo info = android.getPackageManager()
                .getPackageInfo(android.getPackageName(), PackageManager.GET_PROVIDERS);

            // Android gives every app a native library directory; SoLoader reads it.
            android.getApplicationInfo().nativeLibraryDir = android.getDir("lib", Context.MODE_PRIVATE).getPath();
            // The manifest's application; Robolectric's own plain one stands for the Android process.
            Application application = new MainApplication();
            System.out.println("Application: " + application.getClass().getName());
            ReflectionHelpers.callInstanceMethod(Application.class, application, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, android.getBaseContext()));
            for (ProviderInfo provider : info.providers)
            {
                System.out.println("Content provider: " + provider.name);
                ((ContentProvider) Class.forName(provider.name).newInstance()).attachInfo(application, provider);
            }
            application.onCreate();

            Intent launchIntent = android.getPackageManager().getLaunchIntentForPackage(android.getPackageName());
            System.out.println("Launching " + launchIntent.getComponent().getClassName());
            Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
            System.out.println("MainActivity is running");
        }
    }
}
