package app.input;

import java.util.EnumSet;

/**
 * Posted update that is dropped if the handler stopped listening or its generation moved on after
 * posting.
 */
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
      int generation = this.expectedToken;
      PlayerBindings bindings = this.source;
      int targetSlot = this.slot;
      EnumSet pressedButtons = this.buttons;
      long eventTimestamp = this.timestamp;
      if (inputHandler.listening && generation == inputHandler.generation) {
         // Only buttons bound to an axis are written; other buttons keep their state.
         for (PadButton button : PadButton.copyButtons()) {
            InputCondition input = bindings.getBinding(button);
            if (input != null && input.isAxis()) {
               inputHandler.setButtonState(targetSlot, button, pressedButtons.contains(button), eventTimestamp);
            }
         }

      }
   }
}
