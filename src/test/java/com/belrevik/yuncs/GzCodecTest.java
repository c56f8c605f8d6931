/*
 * Tests frag_Fragment's payload codec on its own: an ASCII settings payload survives gzEncode then
 * gzdencode, and two malformed inputs give "" rather than throwing.
 */
package com.belrevik.yuncs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GzCodecTest {
    @Test
    public void gzEncodeThenGzdencodeGivesBackAsciiAndBadInputGivesEmpty() {
        // A null pager is enough here because only the codec methods are called.
        frag_Fragment codec = new frag_Fragment("", null, 0);
        String payload = "{\"settabs\":[{\"name\":\"base\",\"ftype\":0}],\"sets\":[]}";
        assertEquals(payload, codec.gzdencode(codec.gzEncode(payload)));
        assertEquals("", codec.gzdencode("not base64 of gzip!"));
        assertEquals("", codec.gzdencode("aGVsbG8="));
    }
}
