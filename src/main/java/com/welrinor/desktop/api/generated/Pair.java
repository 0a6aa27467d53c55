/*
 * Holds one query parameter as a fixed name and value; both fields are final and set only by the
 * constructor.
 */
package com.welrinor.desktop.api.generated;

/** One query parameter, as ApiClient.parameterToPair makes it. */
public class Pair {
    private final String name;
    private final String value;

    public Pair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
