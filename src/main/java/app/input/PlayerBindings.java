/*
 * Holds one player's mapping from pad buttons to input conditions, plus optional extra raw byte
 * values per button, and tests whether a button is pressed in a raw report. Only conditions with
 * isAxis() true are evaluated against the report. Type 3 conditions also accept refinement values
 * and, for the four directions, diagonal hat readings inferred from the neighbouring direction
 * bindings.
 */
package app.input;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PlayerBindings {
    public final int playerIndex;
    public final EnumMap<PadButton, InputCondition> bindings = new EnumMap<>(PadButton.class);
    /**
     * Extra raw byte values, each 0 to 255, that also count as a press of a type 3 binding.
     */
    public final EnumMap<PadButton, Set<Integer>> refinements = new EnumMap<>(PadButton.class);


        public PlayerBindings(int playerIndex) {
            // Only player indexes 0 and 1 are accepted, matching PlayerProfileStore.isValidPlayer.
            if (playerIndex < 0 || playerIndex >= 2) {
                throw new IllegalArgumentException(
                        "Player index must be 0 or 1");
            }
            this.playerIndex = playerIndex;
        }

        /**
         * Ignored unless the button already has a type 3 binding, so refinements must be added
         * after the binding is set. The value is masked to one unsigned byte, so -1 is stored as
         * 255.
         */
        public final void addRefinement(PadButton button, int value) {
            InputCondition condition = bindings.get(button);
            if (condition == null || condition.type != 3) {
                return;
            }
            Set<Integer> values = refinements.get(button);
            if (values == null) {
                values = new HashSet<>();
                refinements.put(button, values);
            }
            values.add(value & 0xFF);
        }

        /**
         * Returns the first button, in PadButton declaration order, whose binding is type 1 with
         * this code, or null if none is.
         */
        public final PadButton findButtonByCode(int code) {
            for (Map.Entry<PadButton, InputCondition> entry : bindings.entrySet()) {
                InputCondition condition = entry.getValue();
                if (condition.type == 1 && condition.index == code) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public final InputCondition getBinding(PadButton button) {
            return bindings.get(button);
        }

        public final boolean isPressed(PadButton button, byte[] report) {
            InputCondition condition = bindings.get(button);
            if (condition == null) {
                return false;
            }
            if (condition.isAxis()) {
                if (condition.matches(report)) {
                    return true;
                }
                Set<Integer> values = refinements.get(button);
                Set<Integer> refinements = values == null
                        ? Collections.<Integer>emptySet()
                        : Collections.unmodifiableSet(values);
                // The remaining fallbacks need a type 3 binding whose index lies inside the
                // report.
                int index = condition.index;
                if (condition.type != 3
                        || index < 0
                        || index >= report.length) {
                    return false;
                }
                // Read unsigned so it compares with refinements and hat values; a byte of -1 gives
                // 255.
                int raw = report[index] & 0xFF;
                if (refinements.contains(raw)) {
                    return true;
                }
                int expected = condition.expected;
                // Diagonal inference is limited to the four direction buttons and to hat values 0
                // to 7.
                if (condition.type != 3
                        || button != PadButton.UP
                                && button != PadButton.DOWN
                                && button != PadButton.LEFT
                                && button != PadButton.RIGHT
                        || index < 0
                        || index >= report.length
                        || raw > 7
                        || expected > 7) {
                    return false;
                }

                // A diagonal hat value also presses the two neighbouring directions.
                for (PadButton candidate : new PadButton[] {
                    PadButton.UP, PadButton.RIGHT, PadButton.DOWN, PadButton.LEFT
                }) {
                    if (candidate == button
                            || button == PadButton.UP && candidate == PadButton.DOWN
                            || button == PadButton.DOWN && candidate == PadButton.UP
                            || button == PadButton.LEFT && candidate == PadButton.RIGHT
                            || button == PadButton.RIGHT && candidate == PadButton.LEFT) {
                        continue;
                    }
                    InputCondition adjacent = bindings.get(candidate);
                    if (adjacent == null
                            || adjacent.type != 3
                            || adjacent.index != index) {
                        continue;
                    }
                    // Worked example: UP bound to value 0 and RIGHT to 2 on the same index gives
                    // distance 2, so raw 1 presses UP. LEFT bound to 6 gives distance 6, so raw 7
                    // also presses UP.
                    int distance = (adjacent.expected - expected + 8) % 8;
                    if (distance == 2 && raw == (expected + 1) % 8) {
                        return true;
                    }
                    if (distance == 6 && raw == (expected + 7) % 8) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

    }
