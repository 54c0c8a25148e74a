/*
 * Comparator for locality and country names in the location spinners.
 */
package com.main;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders place names alphabetically for the spinners, as the device's language sorts them:
 * accents and case only break ties ("Ávila" comes right after "Avila", before "Barcelona").
 */
class LocalityNameComparator implements Comparator<Object> {

    /**
     * Takes the default locale when the comparator is made. Elements are compared by toString(),
     * so a null element throws.
     */
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(Object name1, Object name2) {
        return collator.compare(name1.toString(), name2.toString());
    }
}
