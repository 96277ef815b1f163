package com.evvalio.securecrypto.generickeyvalue;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's list of key fragments to be placed in an image.
 */
public class SCIFragmentSetArray {

    private final List<SCIFragmentSet> fragmentSets = new ArrayList<SCIFragmentSet>();

    public SCIFragmentSetArray(SCIFragmentSet first) {
        fragmentSets.add(first);
    }

    public void addFragmentSet(SCIFragmentSet fragmentSet) {
        fragmentSets.add(fragmentSet);
    }

    public List<SCIFragmentSet> getFragmentSets() {
        return fragmentSets;
    }
}
