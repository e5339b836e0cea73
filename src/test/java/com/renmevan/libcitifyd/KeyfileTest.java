/*
 * Checks that keyfiles which fail the check are refused by Renmevan.registerKeyfile and by
 * RenmevanModule.updateKeyfile, and that neither path leaves a registration or a cached file
 * behind. setUp resets and restarts the SDK before each test. The first test loads keyfiles by
 * asset name. The second serves them from a local HttpServer and reads each rejection message from
 * the promise.
 */
package com.renmevan.libcitifyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renmevan.Bridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The keyfile check is a licence check: no test signs a keyfile, so every keyfile here is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyfileTest
{
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        // resetSdk comes first so a manifest or host left by an earlier test cannot satisfy the
        // null checks in assertRefused.
        Bridge.resetSdk();
        app = RuntimeEnvironment.getApplication();
        Bridge.startSdk(app);
    }

    @Test
    public void registerKeyfileRefusesMissingUnsignedAndExpiredKeyfiles()
    {
        assertRefused("renmevan.key", "renmevan.key is missing");
        for (String keyfile : new String[]{"nohash.key", "badsig.key", "expired.key"})
        {
            // All three assets get the same invalid-or-expired message, so this test does not tell
            // which part of the check refused each.
            assertRefused(keyfile, "renmevan.key is invalid or expired.");
        }
    }

    private void assertRefused(String keyfile, String message)
    {
        try
        {
            Renmevan.getInstance().registerKeyfile(app, keyfile);
            fail(keyfile + " was accepted");
        } catch (RuntimeException e) {
            // contains rather than equals lets the exception carry more text around the expected
            // phrase.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
        // A refused keyfile leaves neither a manifest in the registrar nor a host in the instance
        // manager.
        assertNull(RenmevanRegistrar.getInstance().getManifestForFilename(keyfile));
        assertNull(RenmevanInstanceManager.getInstance().getInstanceFor(keyfile));
    }

    @Test
    public void keyfileUpdateReportsHttpErrorsAndUnsignedKeyfilesAndCachesNothing() throws Exception
    {
        byte[] unsigned;
        // The bytes of the badsig.key asset are served as /unsigned.key, so the download succeeds
        // and only the keyfile check refuses it.
        try (InputStream asset = app.getAssets().open("badsig.key"))
        {
            unsigned = Utils.readToEnd(asset);
        }
        // Port 0 lets the system pick a free port, which getAddress reads back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing.key", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/unsigned.key", exchange -> {
            exchange.sendResponseHeaders(200, unsigned.length);
            exchange.getResponseBody().write(unsigned);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The manifest in use is a stand-in: no keyfile passes the check to make a real one.
        ManifestManager manifest = Mockito.mock(ManifestManager.class, Mockito.CALLS_REAL_METHODS);
        RenmevanModule module = new RenmevanModule(new Bridge(app).context, manifest);

        try
        {
            Bridge.Result notFound = new Bridge.Result();
            module.updateKeyfile(base + "/missing.key", notFound.promise);
            // An HTTP error status reaches JS as the message "HTTP 404".
            assertEquals("HTTP 404", notFound.await().message);

            Bridge.Result refused = new Bridge.Result();
            module.updateKeyfile(base + "/unsigned.key", refused.promise);
            assertEquals("Keyfile is invalid or expired.", refused.await().message);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // No renmevan- file is left in the files directory after either failure, so a failed
        // update caches nothing.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("renmevan-")).length);
    }
}
