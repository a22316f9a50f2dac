package bea.jolt.pool;

/**
 * Makes the Result and DataSet objects that a Connection fills, and tells it whether errors are
 * thrown or left in the Result.
 */
public abstract class Factory
{
    // false: errors go into the Result; a subclass answering true gets the exceptions instead
    protected boolean useException()
    {
        return( false);
    }

    protected abstract Result newResult( int size);

    protected abstract DataSet newDataSet( int size, boolean expanded);
}
