/*
 * IOException with only a message; it carries no cause or extra fields.
 */
package app.input;

import java.io.IOException;

public final class StreamStateException extends IOException {
   public StreamStateException(String message) {
      super(message);
   }
}
