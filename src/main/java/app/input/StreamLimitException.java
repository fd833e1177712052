/*
 * IOException with only a message; it carries no cause or extra fields.
 */
package app.input;

import java.io.IOException;

public final class StreamLimitException extends IOException {
   public StreamLimitException(String message) {
      super(message);
   }
}
