/*
 * Pairs a text label with a one-byte kind.
 */
package unnamed;

public final class NamedValue {
    public String label;
    public byte kind;
}
