/*
 * Plain holder for an item's text fields, count, type and flag.
 */
package unnamed;

public final class ItemInfo {
    public String description;
    public String hint;

    public String title;
    public String note;

    public int count;

    public byte type;

    public byte flag;
}
