/*
 * Checks that Jdk7Base64 encodes exactly as java.util.Base64 does and decodes its own output back
 * to the same bytes.
 */
package com.mirorio.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Jdk7Base64Test {

    @Test
    void roundTripsNonAsciiBytesWithEachPadding() {
        // The two CJK characters take three UTF-8 bytes each, so the string is 8 bytes and the
        // first 6 hold only those characters.
        byte[] bytes = "签名ab".getBytes(StandardCharsets.UTF_8);
        // 6, 7 and 8 bytes end in no padding, "==" and "="
        for (int length = 6; length <= 8; length++) {
            // The length mod 3 sets the padding: 6 leaves 0 bytes over, 7 leaves 1 and 8 leaves 2.
            byte[] part = Arrays.copyOf(bytes, length);
            String encoded = Jdk7Base64.encode(part);
            assertEquals(Base64.getEncoder().encodeToString(part), encoded);
            assertArrayEquals(part, Jdk7Base64.decode(encoded));
        }
    }
}
