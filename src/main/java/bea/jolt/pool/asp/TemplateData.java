package bea.jolt.pool.asp;

/**
 * Provides standard Jolt naming for AspDataSet.
 * <P>Refer to the javadoc for that class for documentation.</P>
 */
public class TemplateData extends AspDataSet
{
    /**
     * Only the public constructors of AspDataSet are mirrored here.
     */
    public TemplateData ()
    {
    }
    
    public TemplateData (int size)
    {
        super (size);
    }
}
