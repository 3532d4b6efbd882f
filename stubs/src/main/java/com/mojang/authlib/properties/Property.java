// Stand-in for the game's authlib class com.mojang.authlib.properties.Property: only what this project
// calls.
package com.mojang.authlib.properties;

public class Property {

    private final String value;

    public Property(String name, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
