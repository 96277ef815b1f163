package com.evvalio.pmaextension.platform.TLV;

import com.evvalio.pma.utils.ByteArrayUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the TLVs of a Mifare image by tag. Each TLV is a 2-byte tag, a 2-byte length and the value; TLVs with the
 * same tag keep their order.
 */
public class TLVSort {

    public static byte[] sortImage(byte[] completeImage) {
        List<byte[]> tlvs = new ArrayList<byte[]>();
        int ptr = 0;
        while (ptr + 4 <= completeImage.length) {
            // Length is big-endian and unsigned, so bytes 01 00 give 256.
            int length = ((completeImage[ptr + 2] & 0xFF) << 8) | (completeImage[ptr + 3] & 0xFF);
            // A length running past the end is cut to the image, so a short last TLV keeps only
            // the bytes left.
            int end = Math.min(ptr + 4 + length, completeImage.length);
            byte[] tlv = new byte[end - ptr];
            System.arraycopy(completeImage, ptr, tlv, 0, tlv.length);
            tlvs.add(tlv);
            ptr = end;
        }
        // Tags compare as unsigned, so 8000 sorts after 7FFF. List.sort is stable.
        tlvs.sort(Comparator.comparingInt(tlv -> ((tlv[0] & 0xFF) << 8) | (tlv[1] & 0xFF)));
        byte[] sorted = new byte[0];
        for (byte[] tlv : tlvs) {
            sorted = ByteArrayUtilities.addByteArrays(sorted, tlv);
        }
        // bytes too few for a TLV stay at the end
        sorted = ByteArrayUtilities.addByteArrays(sorted, Arrays.copyOfRange(completeImage, ptr, completeImage.length));
        return sorted;
    }
}
