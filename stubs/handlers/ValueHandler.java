// Stand-in for a Kotlin internal two-argument handler.
package handlers;

import descriptors.Descriptor;

public interface ValueHandler {
    Object handle(Object entity, Descriptor descriptor);
}
