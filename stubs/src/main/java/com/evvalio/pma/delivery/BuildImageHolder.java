package com.evvalio.pma.delivery;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host product's named image of an operation ("ALU", "PDI", "COMMAND_BODY") with the fragment sets
 * the downstream completes it with. The methods and the public fields address the same storage.
 */
public class BuildImageHolder implements java.io.Serializable {

    public String name;
    public byte[] imageleaf;
    private final List<FragmentSetHolder> fragmentSets = new ArrayList<FragmentSetHolder>();
    private final List<CompositeImageElement> compositeImageElements = new ArrayList<CompositeImageElement>();

    /** A named part of a composite image, with the fragment sets that complete it (or null). */
    public static class CompositeImageElement implements java.io.Serializable {
        public final String name;
        public final byte[] image;
        public final FragmentSetHolder[] fragments;

        CompositeImageElement(String name, byte[] image, FragmentSetHolder[] fragments) {
            this.name = name;
            this.image = image;
            this.fragments = fragments;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addImage(byte[] image) {
        imageleaf = image;
    }

    public void addFragmentSet(FragmentSetHolder fragmentSet) {
        fragmentSets.add(fragmentSet);
    }

    public void addCompositeImageElement(String name, byte[] image, FragmentSetHolder[] fragments) {
        compositeImageElements.add(new CompositeImageElement(name, image, fragments));
    }

    public List<CompositeImageElement> getCompositeImageElements() {
        return compositeImageElements;
    }

    public List<FragmentSetHolder> getFragmentSets() {
        return fragmentSets;
    }
}
