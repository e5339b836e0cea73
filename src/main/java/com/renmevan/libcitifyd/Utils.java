/*
 * Static helpers that read a stream fully into a byte array and parse ISO-8601 date strings with
 * Jackson's ISO8601Utils.
 */
package com.renmevan.libcitifyd;

import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public class Utils {
    public static byte[] readToEnd (InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int len = inputStream.read(buffer, 0, buffer.length);
            // Stops when read returns -1 at end of stream, and also on 0. The stream is not closed
            // here.
            if (len <= 0) break;
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static Date parseIso8601 (String isoDate) throws ParseException {
        // Passing null through lets callers handle absent fields, while malformed text throws
        // ParseException.
        if (isoDate == null) return null;
        return ISO8601Utils.parse(isoDate, new ParsePosition(0));
    }
}
