/*
 * Returns a File's last-modified time in milliseconds, for use as a long key.
 */
package app.input;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileModifiedTimeFunction implements ToLongFunction {
   @Override
   public final long applyAsLong(Object file) {
      return ((File)file).lastModified();
   }
}
