/*
 * IOException that wraps another Throwable as its cause, with no separate message.
 */
package app.input;

import java.io.IOException;

public final class WrappedIOException extends IOException {
   public WrappedIOException(Throwable cause) {
      super(cause);
   }
}
