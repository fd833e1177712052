/*
 * Describes one binding test against a raw HID report: a byte index, a type resolved through
 * IntEnum.ordinal, and parameters for a bit-mask, exact-value, threshold or any-byte match.
 * matches returns false, never throws, for null reports and out-of-range indexes.
 */
package app.input;

import java.util.Objects;

public final class InputCondition {
    public final int index;
    public final int type;
    public final int mask;

    public final int direction;
    public final int threshold;
    public final int expected;

    public InputCondition(final int type, final int index, final int direction, final int mask, final int threshold, final int expected) {
        this.type = type;
        this.index = index;
        this.direction = direction;
        this.mask = mask;
        this.threshold = threshold;
        this.expected = expected;
    }

    public boolean matches(final byte[] report) {
        if (report == null) return false;
        return switch (androidx.fragment.app.IntEnum.ordinal(type)) {
            case 1 -> {
                if (index < 0 || index >= report.length) yield false;
                // Bit test: with mask 0x04 and byte 0x06 the bit is set; a direction above 0 wants
                // it set, otherwise cleared.
                final boolean pressed = ((report[index] & 0xFF) & mask) != 0;
                yield direction > 0 ? pressed : !pressed;
            }
            case 2 -> index >= 0 && index < report.length
                    && (report[index] & 0xFF) == expected;
            case 3 -> {
                if (index < 0 || index >= report.length) yield false;
                int value = report[index] & 0xFF;
                // Dead zone is half the span between expected and threshold, at least 3; with
                // threshold 128 and expected 255, rest is 63, so a positive direction needs 191 or
                // more and a negative one needs 65 or less.
                int rest = Math.max(3, Math.abs(expected - threshold) / 2);
                yield direction > 0 ? value >= threshold + rest
                        : value <= threshold - rest;
            }
            case 4 -> {
                // Here index is a byte value, not a position: the result is true if any byte of
                // the report equals it.
                for (final byte byteValue : report) {
                    if ((byteValue & 0xFF) == index) {
                        yield true;
                    }
                }
                yield false;
            }
            default -> false;
        };
    }

    public boolean isAxis() {
        return type == 2 || type == 3 || type == 4 || type == 5;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof final InputCondition that)) return false;
        return index == that.index && direction == that.direction && mask == that.mask && threshold == that.threshold && expected == that.expected && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(androidx.fragment.app.IntEnum.hash(type), index, direction, mask, threshold, expected);
    }
}
