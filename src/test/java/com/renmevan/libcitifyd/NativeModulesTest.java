/*
 * Exercises the smaller native modules and helpers on a plain React context: SetApiModule's saved
 * data, BluetoothBridgeModule's status and events, Serializer's JSON and object conversions, and
 * TypefaceManager's font cache. setUp resets the SDK and makes a new Bridge for each test. Results
 * are read from Bridge.Result promises and events from bridge.emitted.
 */
package com.renmevan.libcitifyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.renmevan.Bridge;
import com.renmevan.NativeAuthToken;
import com.renmevan.libcitifyd.internal.TypefaceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeModulesTest
{
    private Application app;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception
    {
        Bridge.resetSdk();
        app = RuntimeEnvironment.getApplication();
        bridge = new Bridge(app);
    }

    @Test
    public void setApiPersistsDataForTheNextStartAndClearsIt() throws Exception
    {
        Bridge.Result saved = new Bridge.Result();
        // The data outlives the module: a second SetApiModule reads it at initialize and shows it
        // under the DATA constant.
        new SetApiModule(bridge.context).setData(JavaOnlyMap.of("api", "https://staging.example"), saved.promise);
        assertTrue(saved.resolved);

        SetApiModule next = new SetApiModule(bridge.context);
        next.initialize();
        // next is a new instance, so the value comes from storage, not from the first module's
        // memory.
        assertEquals("https://staging.example", ((Map<?, ?>) next.getConstants().get("DATA")).get("api"));

        // Passing null clears the saved data, and setapi.json in the files directory is gone
        // afterwards.
        next.setData(null, new Bridge.Result().promise);
        File file = new File(app.getFilesDir(), "setapi.json");
        assertFalse(file.exists());

        // Unparseable text in the file leaves DATA null at initialize instead of failing.
        Files.write(file.toPath(), "not json{".getBytes());
        SetApiModule unreadable = new SetApiModule(bridge.context);
        unreadable.initialize();
        assertNull(unreadable.getConstants().get("DATA"));
    }

    @Test
    public void bluetoothStatusFollowsTheAdapterAndItsBroadcasts()
    {
        BluetoothBridgeModule module = new BluetoothBridgeModule(bridge.context);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The four adapter states map, in order, to "off", "on", "poweringOn" and "poweringOff".
        int[] states = {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON,
            BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF};
        String[] names = {"off", "on", "poweringOn", "poweringOff"};
        for (int i = 0; i < states.length; i++)
        {
            adapter.setState(states[i]);
            Bridge.Result status = new Bridge.Result();
            module.getBluetoothStatus(status.promise);
            assertEquals(names[i], status.value);
        }

        // A TURNING_OFF broadcast reaches JS as renmevan.EVENT_BLUETOOTH_STATUS_CHANGED carrying
        // the same name getBluetoothStatus returns.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("poweringOff", bridge.emitted("renmevan.EVENT_BLUETOOTH_STATUS_CHANGED").get(0));

        // Without Bluetooth support the default adapter is null, and getBluetoothStatus rejects
        // with the message "BluetoothAdapter was null".
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Bridge.Result none = new Bridge.Result();
        module.getBluetoothStatus(none.promise);
        assertFalse(none.resolved);
        assertEquals("BluetoothAdapter was null", none.message);
    }

    @Test
    public void serializerTurnsJsonIntoBridgeMapsAndArrays() throws Exception
    {
        // The JSON covers a string, an int, a double, a boolean, a null, and nesting: an array
        // inside an object, and an array and an object inside that array.
        ReadableMap map = Serializer.toMap(new JSONObject(
            "{\"s\": \"x\", \"i\": 3, \"d\": 1.5, \"b\": true, \"n\": null, \"o\": {\"a\": [2, \"two\", null, [false], {\"k\": 2.5}]}}"));
        assertEquals("x", map.getString("s"));
        assertEquals(3, map.getInt("i"));
        assertEquals(1.5, map.getDouble("d"), 0);
        assertTrue(map.getBoolean("b"));
        // A JSON null stays as a key holding null rather than being dropped.
        assertTrue(map.hasKey("n"));
        assertTrue(map.isNull("n"));
        ReadableArray array = map.getMap("o").getArray("a");
        assertEquals(5, array.size());
        assertEquals("two", array.getString(1));
        // A null element keeps its place in the array, so the size stays 5 and later indexes do
        // not shift.
        assertEquals(ReadableType.Null, array.getType(2));
        assertFalse(array.getArray(3).getBoolean(0));
        assertEquals(2.5, array.getMap(4).getDouble("k"), 0);
    }

    @Test
    public void serializerSerializesObjectsAndStreamsJson() throws Exception
    {
        NativeAuthToken data = new NativeAuthToken();
        data.accessToken = "token";
        data.userId = 12;
        // serializeObject turns the AuthToken and its NativeAuthToken into nested maps, so userId
        // 12 reads back as an int under data.
        ReadableMap token = Serializer.serializeObject(AuthToken.create("renmevan", data));
        assertEquals(12, token.getMap("data").getInt("userId"));
        // A null data field comes through as an explicit null.
        assertTrue(Serializer.serializeObject(AuthToken.create("none", null)).isNull("data"));

        File file = new File(app.getFilesDir(), "stream.json");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // writeJsonStream and readJsonStream round-trip a plain map through the file.
            Serializer.writeJsonStream(out, JavaOnlyMap.of("api", "https://a.example").toHashMap());
        }
        try (FileInputStream in = new FileInputStream(file))
        {
            assertEquals("https://a.example", Serializer.readJsonStream(in, Map.class).get("api"));
        }
    }

    @Test
    public void typefacesComeFromAssetFontsOnce()
    {
        assertNotNull(TypefaceManager.getInstance().get(app, "NotoSansLydian"));
        // The second call returns the same Typeface object, so the font is loaded once and then
        // cached.
        assertSame(TypefaceManager.getInstance().get(app, "NotoSansLydian"), TypefaceManager.getInstance().get(app, "NotoSansLydian"));
    }
}
