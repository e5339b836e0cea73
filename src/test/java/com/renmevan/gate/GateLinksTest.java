/*
 * Robolectric tests of GateModule: NFC scans that wait for an entry or exit tag of a lot, their
 * cancellation and refusal, recognising and parsing gate links on three hosts, the launch link
 * handed out once, and later view intents emitted as events. LinkMatcher matching is also checked,
 * before and after a Parcel round trip. setUp fakes NFC hardware that is switched on, launches an
 * activity from a gate deep link, resumes the recording bridge's context with it and initializes
 * the module.
 */
package com.renmevan.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcel;

import com.renmevan.Bridge;
import com.renmevan.devices.NfcTag;
import com.renmevan.gate.link.EntryLinkMatcher;
import com.renmevan.gate.link.ExitLinkMatcher;
import com.renmevan.gate.link.LinkMatcher;
import com.renmevan.gate.link.MultipleLinkMatcher;
import com.renmevan.gate.link.SetApiLinkMatcher;
import com.renmevan.libcitifyd.GateModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GateLinksTest
{
    /**
     * Entry link for lot 42, as the assertions below read it: /i/ marks entry and /e/ exit, g is
     * the gate id, p is the protocol version and s is the conversion source.
     */
    private static final String ENTRY = "https://gate.parkingapp.example/i/42?g=7&p=1&s=nfc";

    private Application app;
    private Bridge bridge;
    private Activity activity;
    private GateModule module;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // NFC is set up as present and enabled in three places: hardware, system feature and
        // adapter; scansAreCancelledAndRefused turns the adapter off to get E_NFC_DISABLED.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        bridge = new Bridge(app);
        // This launch intent's URL is what getPendingGateLink returns first.
        activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW,
            Uri.parse("parkingappgate://open/i/5?g=1&p=1"))).setup().get();
        bridge.context.onHostResume(activity);
        module = new GateModule(bridge.context);
        module.initialize();
    }

    /**
     * Returns at once with the promise still open; a null lotId leaves the scan open to any lot.
     */
    private Bridge.Result scan(boolean entry, Integer lotId)
    {
        Bridge.Result result = new Bridge.Result();
        JavaOnlyMap options = JavaOnlyMap.of("lotId", lotId);
        if (entry) module.scanEntryNFCTag(options, result.promise);
        else module.scanExitNFCTag(options, result.promise);
        return result;
    }

    @Test
    public void scanningResolvesTheFirstTagOfTheLotAndGoesOnPastOthers()
    {
        Bridge.Result entry = scan(true, 42);
        NfcTag.present(app, NfcTag.uriRecord(0x04, "gate.parkingapp.example/i/41?g=7&p=1"));
        NfcTag.present(app, NfcTag.uriRecord(0x04, "gate.parkingapp.example/e/42?g=7&p=1"));
        NfcTag.present(app);
        // Lot 41's entry, lot 42's exit and a tag with no record are all passed over, leaving the
        // promise open.
        assertFalse(entry.settled);
        NfcTag.present(app, NfcTag.uriRecord(0x04, "gate.parkingapp.example/i/42?g=7&p=1&s=nfc"));

        ReadableMap link = (ReadableMap) entry.value;
        assertEquals(42, link.getInt("lotId"));
        assertEquals(7, link.getInt("gateId"));
        assertEquals(1, link.getInt("protocolVersion"));
        ReadableMap conversion = link.getMap("conversion");
        assertEquals("nfc", conversion.getString("source"));
        assertEquals("signage", conversion.getString("nfcChannel"));
        assertEquals(ENTRY, conversion.getString("nfcUrl"));

        // A second scan soon after a delivered result, for any lot, reads an absolute-URI record.
        Bridge.Result exit = scan(false, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // An absolute-URI record carries the whole URL; with lotId null, the exit of lot 9 is
        // accepted.
        NfcTag.present(app, NfcTag.absoluteUriRecord("https://mini.parkingapp.example/e/9?g=2&p=1"));
        assertEquals(9, ((ReadableMap) exit.value).getInt("lotId"));
        Bridge.Result anyEntry = scan(true, null);
        NfcTag.present(app, NfcTag.uriRecord(0x04, "gate.parkingapp.example/i/3?g=2&p=1"));
        assertEquals(3, ((ReadableMap) anyEntry.value).getInt("lotId"));
    }

    @Test
    public void scansAreCancelledAndRefused()
    {
        Bridge.Result first = scan(true, 42);
        // Starting a second scan rejects the first with E_CANCEL; cancelNFCScan then rejects the
        // second.
        Bridge.Result second = scan(false, 42);
        assertEquals("E_CANCEL", first.code);
        module.cancelNFCScan();
        assertEquals("E_CANCEL", second.code);

        // Once the host is destroyed, a new scan is rejected at once with E_CANCEL; resuming the
        // host and switching NFC off gives E_NFC_DISABLED instead.
        bridge.context.onHostDestroy();
        assertEquals("E_CANCEL", scan(true, 42).code);
        bridge.context.onHostResume(activity);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertEquals("E_NFC_DISABLED", scan(true, 42).code);
    }

    /**
     * Reads value right after the call, so it counts on these methods settling at once; a
     * rejection and a resolve with null both return null.
     */
    private Object call(String method, String url)
    {
        Bridge.Result result = new Bridge.Result();
        switch (method)
        {
            case "isEntryLink": module.isEntryLink(url, result.promise); break;
            case "isExitLink": module.isExitLink(url, result.promise); break;
            case "parseEntryLink": module.parseEntryLink(url, result.promise); break;
            default: module.parseExitLink(url, result.promise);
        }
        return result.value;
    }

    @Test
    public void linksAreRecognisedAndParsed()
    {
        // The same links are checked on both https hosts and on the custom scheme, whose host here
        // is just x.
        for (String host : new String[]{"https://gate.parkingapp.example", "https://mini.parkingapp.example", "parkingappgate://x"})
        {
            assertEquals(true, call("isEntryLink", host + "/i/1?g=2&p=3"));
            assertEquals(false, call("isEntryLink", host + "/e/1?g=2&p=3"));
            assertEquals(true, call("isExitLink", host + "/e/1?g=2&p=3"));
            assertEquals(2, ((ReadableMap) call("parseExitLink", host + "/e/1?g=2&p=3")).getInt("gateId"));
        }
        // s=qr_code gives a conversion with qrCodeChannel signage; a link without s has no
        // conversion at all.
        ReadableMap qr = ((ReadableMap) call("parseEntryLink", "https://gate.parkingapp.example/i/8?g=2&p=3&s=qr_code")).getMap("conversion");
        assertEquals("qr_code", qr.getString("source"));
        assertEquals("signage", qr.getString("qrCodeChannel"));
        assertFalse(((ReadableMap) call("parseEntryLink", "https://gate.parkingapp.example/i/8?g=2&p=3")).hasKey("conversion"));
        // A non-integer lot, gate or protocol, or a missing g, makes the parse resolve null.
        for (String bad : new String[]{"/i/x?g=2&p=3", "/i/8?g=y&p=3", "/i/8?g=2&p=z", "/i/8?p=3"})
        {
            assertNull(call("parseEntryLink", "https://gate.parkingapp.example" + bad));
        }
        assertNull(call("parseExitLink", "https://gate.parkingapp.example/e/x?g=2&p=3"));
        // A link on an unknown host is neither recognised nor parsed, even though its path fits.
        assertEquals(false, call("isEntryLink", "https://other.example/i/1?g=2&p=3"));
        assertEquals(false, call("isExitLink", "https://other.example/e/1?g=2&p=3"));
        assertNull(call("parseEntryLink", "https://other.example/i/1?g=2&p=3"));
        assertNull(call("parseExitLink", "https://other.example/e/1?g=2&p=3"));
    }

    @Test
    public void launchLinkIsPendingOnceAndNewMiniLinksAreEmitted()
    {
        Bridge.Result pending = new Bridge.Result();
        module.getPendingGateLink(pending.promise);
        assertEquals("parkingappgate://open/i/5?g=1&p=1", ((ReadableMap) pending.value).getString("url"));
        // The launch link is handed out once; the second call resolves with null rather than
        // rejecting.
        Bridge.Result again = new Bridge.Result();
        module.getPendingGateLink(again.promise);
        assertTrue(again.resolved);
        assertNull(again.value);

        // A view intent for an unknown host is ignored; after the main looper is idled, only ENTRY
        // has been emitted.
        bridge.context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/i/1")));
        bridge.context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(ENTRY)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bridge.emitted("EVENT_GATE_LINK_OPENED").size());
        assertEquals(ENTRY, ((ReadableMap) bridge.emitted("EVENT_GATE_LINK_OPENED").get(0)).getString("url"));
    }

    @Test
    public void matchersMatchAsWrittenAndComeBackFromAParcel()
    {
        Uri entry42 = Uri.parse(ENTRY);
        Uri entry41 = Uri.parse("https://gate.parkingapp.example/i/41?g=7&p=1");
        Uri exit42 = Uri.parse("https://gate.parkingapp.example/e/42?g=7&p=1");
        Uri setApi = Uri.parse("https://gate.parkingapp.example/setapi?api=x");
        // Six matchers are checked against four links: entry 42, entry 41, exit 42 and setapi. A
        // null lot matches entries of any lot, and the MultipleLinkMatcher here matches what
        // either of its two matchers matches, giving the row {true, false, false, true}.
        LinkMatcher[] matchers = {new EntryLinkMatcher(42), new EntryLinkMatcher((Integer) null), new ExitLinkMatcher(42),
            new ExitLinkMatcher((Integer) null), new SetApiLinkMatcher(),
            new MultipleLinkMatcher(Arrays.asList(new EntryLinkMatcher(42), new SetApiLinkMatcher()))};
        boolean[][] expected = {
            {true, false, false, false}, {true, true, false, false}, {false, false, true, false},
            {false, false, true, false}, {false, false, false, true}, {true, false, false, true}};

        for (int i = 0; i < matchers.length; i++)
        {
            // Each matcher is written to a Parcel, rewound with setDataPosition(0) and read back;
            // the copy must give the same row as the original.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(matchers[i], 0);
            parcel.setDataPosition(0);
            LinkMatcher copy = parcel.readParcelable(LinkMatcher.class.getClassLoader());
            for (LinkMatcher matcher : new LinkMatcher[]{matchers[i], copy})
            {
                boolean[] matches = {matcher.matches(entry42), matcher.matches(entry41), matcher.matches(exit42), matcher.matches(setApi)};
                assertTrue("matcher " + i, Arrays.equals(expected[i], matches));
            }
        }
    }
}
