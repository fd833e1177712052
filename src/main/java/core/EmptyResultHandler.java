/*
 * ValueHandler that ignores both the entity and the descriptor and returns Kotlin's Unit; a single
 * shared INSTANCE is used.
 */
package core;

import kotlin.Unit;

import descriptors.Descriptor;

import handlers.ValueHandler;

public final class EmptyResultHandler implements ValueHandler {
    public static final EmptyResultHandler INSTANCE = new EmptyResultHandler();

    @Override
    public final Object handle(Object entity, Descriptor descriptor) {
        return Unit.INSTANCE;
    }
}
