/*
 * Holds a class id and lists of equipment ids, levels and skill ids. contains checks only the
 * equipment ids.
 */
package unnamed;

public final class HitFilter
{
    public byte classId;
    public short[] equipIds;
    public byte[] levels;
    public short[] skillIds;
    
    /**
     * Linear search that stops at the first match; it returns false for an empty array.
     */
    public final boolean contains(short id)
    {
        boolean flag = false;
        int i = 0;
        for (i = 0; i < equipIds.length; i++)
        {
            if (equipIds[i] == id)
            {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
