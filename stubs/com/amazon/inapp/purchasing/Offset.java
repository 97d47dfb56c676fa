/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

/** A position in the user's list of receipts. */
public final class Offset {
    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }

    /**
     * Non-numeric text throws here; SDK offsets are opaque strings.
     */
    public static Offset fromString(String s) {
        return new Offset(Integer.parseInt(s));
    }

    @Override
    public String toString() {
        return Integer.toString(position);
    }
}
