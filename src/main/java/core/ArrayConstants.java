/*
 * Holds a shared zero-length Descriptor array, so callers need not allocate empty ones.
 */
package core;

import descriptors.Descriptor;

public abstract class ArrayConstants {
    public static final Descriptor[] EMPTY_DESCRIPTORS = new Descriptor[0];
}
