/*
 * Turns one bot payload into text by Base64-decoding without line breaks, gunzipping in 256-byte
 * reads, and reading the bytes as gb2312.
 */
package com.belrevik.yuncs;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes the bot's payloads: Base64, then gunzip, then the bytes read as gb2312.
 */
public class jmcls {
    /** Returns "" on any failure, as frag_Fragment.gzdencode does. */
    public String gzdencode(String str) {
        try {
            // Base64 text is ASCII, so its gb2312 bytes are just its characters. A null str throws
            // here and, like bad Base64 or a non-gzip stream, ends in the catch.
            byte[] gzipBytes = Base64.decode(str.getBytes("gb2312"), Base64.NO_WRAP);
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipBytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            // read returns -1 at end of stream; a read of 0 bytes only repeats the loop.
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "gb2312");
        } catch (Exception e) {
            return "";
        }
    }
}
