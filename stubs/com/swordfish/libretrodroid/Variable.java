// Stand-in for LibretroDroid's Variable (com.swordfish.libretrodroid): one core option, key and
// value, with a description.
package com.swordfish.libretrodroid;

public final class Variable {
    public final String key;
    public final String value;
    public final String description;

    public Variable(String key, String value, String description) {
        this.key = key;
        this.value = value;
        this.description = description;
    }
}
