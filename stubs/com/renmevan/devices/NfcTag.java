/*
 * Stand-in for an NFC tag held to the phone, played under Robolectric's NFC shadows: it presents a
 * tag with an NDEF message to the reader callback that the app enabled on the NFC adapter.
 * Absolute-URI records carry the URI as their type, as NDEF has it, and an empty payload. A tag
 * presented with no records is a blank NDEF tag: it holds no message.
 */
package com.renmevan.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class NfcTag {

    /** A well-known URI record: the URI identifier code byte, then the rest of the URI. */
    public static NdefRecord uriRecord(int prefix, String rest) {
        byte[] text = rest.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[text.length + 1];
        payload[0] = (byte) prefix;
        System.arraycopy(text, 0, payload, 1, text.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    public static NdefRecord absoluteUriRecord(String uri) {
        byte[] bytes = uri.getBytes(StandardCharsets.UTF_8);
        return new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, bytes, new byte[0], new byte[0]);
    }

    /** Holds a tag with these records to the phone. */
    public static void present(Context context, NdefRecord... records) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, records.length > 0 ? new NdefMessage(records) : null);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 4096);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[]{0x04, 0x2a}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag);
    }
}
