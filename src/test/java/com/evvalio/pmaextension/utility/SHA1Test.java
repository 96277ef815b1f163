/*
 * Checks SHA1.getHashDigest against the JDK's SHA-1 over the first len bytes of a buffer five
 * bytes longer.
 */
package com.evvalio.pmaextension.utility;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class SHA1Test {

    @Test
    public void matchesJdkSha1AroundBlockEdges() throws Exception {
        // 55 and 119 still fit the padding in the final block; 56 and 120 need another block.
        int[] lengths = {0, 3, 55, 56, 63, 64, 65, 119, 120, 200};
        for (int len : lengths) {
            byte[] data = new byte[len + 5];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 7 + 1);
            }
            MessageDigest jdk = MessageDigest.getInstance("SHA-1");
            jdk.update(data, 0, len);
            assertArrayEquals("length " + len, jdk.digest(), new SHA1().getHashDigest(data, len));
        }
    }
}
