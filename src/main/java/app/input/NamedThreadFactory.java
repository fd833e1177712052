/*
 * Creates unstarted threads named after the job chosen by threadKind. Each gets priority 4, one
 * below Thread.NORM_PRIORITY, so this work ranks below normal-priority threads. Kind 3 and any
 * unmatched value give the save-state name.
 */
package app.input;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
   public final int threadKind;

   public NamedThreadFactory(int threadKind) {
      this.threadKind = threadKind;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      Thread thread;
      switch (this.threadKind) {
         case 0:
            thread = new Thread(runnable, "online-rom-download");
            thread.setPriority(4);
            return thread;
         case 1:
            thread = new Thread(runnable, "arcade-catalog");
            thread.setPriority(4);
            return thread;
         case 2:
            thread = new Thread(runnable, "arcade-runtime-cleanup");
            thread.setPriority(4);
            return thread;
         default:
            thread = new Thread(runnable, "arcade-save-state");
            thread.setPriority(4);
            return thread;
      }
   }
}
