package com.evvalio.pma.delivery;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's named image of an operation ("ALU", "PDI", "COMMAND_BODY") with the fragment sets
 * the downstream completes it with. The methods and the public fields address the same storage.
 */
public class BuildImageHolder {

    public String name;
    public byte[] imageleaf;
    private final List<FragmentSetHolder> fragmentSets = new ArrayList<FragmentSetHolder>();

    public void setName(String name) {
        this.name = name;
    }

    public void addImage(byte[] image) {
        imageleaf = image;
    }

    public void addFragmentSet(FragmentSetHolder fragmentSet) {
        fragmentSets.add(fragmentSet);
    }

    public List<FragmentSetHolder> getFragmentSets() {
        return fragmentSets;
    }
}
