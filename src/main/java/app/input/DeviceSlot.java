/*
 * Ties a slot index and label to its PlayerBindings, plus a map keyed by PadButton that starts
 * empty.
 */
package app.input;

import java.util.EnumMap;

public final class DeviceSlot {
   public final int index;
   public final String label;
   public final PlayerBindings source;
   public final EnumMap valuesByButton = new EnumMap(PadButton.class);

   public DeviceSlot(int index, String label, PlayerBindings source) {
      this.index = index;
      this.label = label;
      this.source = source;
   }
}
