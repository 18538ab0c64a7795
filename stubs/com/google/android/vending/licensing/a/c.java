package com.google.android.vending.licensing.a;

/**
 * Stand-in for a class of the Google Play licensing library (LVL), which no registry serves: one
 * name/value pair of a URI query, as built by d.a(...).
 */
public class c {

    private final String name;
    private final String value;

    public c(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
