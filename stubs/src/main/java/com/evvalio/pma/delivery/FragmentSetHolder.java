package com.evvalio.pma.delivery;

import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's fragment set: what the downstream crypto engine places in an image, for one key.
 * A key fragment puts (a part of) the key at an offset; a data or PIN fragment puts data enciphered under the key,
 * translated for the card. Kept as their descriptions.
 */
public class FragmentSetHolder implements java.io.Serializable {

    public KeyHolder key;
    private final List<String> fragments = new ArrayList<String>();

    /** @param sceFragmentType the key part, as SCIFragmentType's order: 0 the whole key, 1 N, 2 D, 3 P, 4 Q, 5 U, 6 DP, 7 DQ */
    public void addKeyFragment(int offset, int sceFragmentType) {
        fragments.add("key part " + sceFragmentType + " at " + offset);
    }

    public void addDataFragment(int offset, byte[] encData, byte[] clearData, int itemStart, int itemLength) {
        fragments.add("data " + hex(encData) + " at " + offset + " (clear " + hex(clearData) + ", item " + itemStart + "+" + itemLength + ")");
    }

    public void addPINFragment(int offset, byte[] encData, byte[] clearData, int itemStart, int itemLength) {
        fragments.add("PIN " + hex(encData) + " at " + offset + " (clear " + hex(clearData) + ", item " + itemStart + "+" + itemLength + ")");
    }

    public List<String> getFragments() {
        return fragments;
    }

    private static String hex(byte[] bytes) {
        return ByteArrayUtilities.stringify_nospaces(bytes).toUpperCase();
    }
}
