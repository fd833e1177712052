/*
 * Applies one slot's snapshot of pressed buttons to a PlayerInputHandler. Only buttons whose
 * binding is an axis are updated, each set pressed or released by its membership in the snapshot
 * and stamped with the snapshot's timestamp.
 */
package app.input;

import java.util.EnumSet;

public final class StateUpdateTask implements Runnable {
   public final int slot;
   public final long timestamp;
   public final PlayerBindings source;
   public final EnumSet buttons;
   public final PlayerInputHandler owner;
   public final int expectedToken;

   public StateUpdateTask(PlayerInputHandler owner, int expectedToken, PlayerBindings source, int slot, EnumSet buttons, long timestamp) {
      this.owner = owner;
      this.expectedToken = expectedToken;
      this.source = source;
      this.slot = slot;
      this.buttons = buttons;
      this.timestamp = timestamp;
   }

   @Override
   public final void run() {
      PlayerInputHandler inputHandler = this.owner;
      // The token check drops updates queued before the handler's generation changed, and nothing
      // applies while the handler is not listening.
      if (inputHandler.listening && this.expectedToken == inputHandler.generation) {
         for (PadButton button : PadButton.copyButtons()) {
            InputCondition input = this.source.getBinding(button);
            if (input != null && input.isAxis()) {
               inputHandler.setButtonState(this.slot, button, this.buttons.contains(button), this.timestamp);
            }
         }

      }
   }
}
