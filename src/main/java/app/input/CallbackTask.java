/*
 * Runnable that either has its InputDeviceManager refresh devices (kind 0) or, for any other kind,
 * calls postRefresh on each of the manager's listeners.
 */
package app.input;

import app.arcade.callbacks.InputDeviceManager;

import java.util.concurrent.CopyOnWriteArraySet;

public final class CallbackTask implements Runnable {
   public final int kind;
   public final InputDeviceManager owner;

   public CallbackTask(InputDeviceManager owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0 -> owner.refreshDevices();
         default -> {
            // Copy-on-write iteration walks a snapshot, so listener changes during the loop do not
            // disturb it.
            for (EventDispatcher listener : (CopyOnWriteArraySet<EventDispatcher>) (CopyOnWriteArraySet) owner.listeners) {
               listener.postRefresh();
            }
         }
      }
   }
}
