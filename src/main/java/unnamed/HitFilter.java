package unnamed;

public final class HitFilter
{
    public byte kind;
    public short[] ids;
    public byte[] flags;
    public short[] values;
    
    public final boolean contains(short id)
    {
        boolean flag = false;
        int i = 0;
        for (i = 0; i < ids.length; i++)
        {
            if (ids[i] == id)
            {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
