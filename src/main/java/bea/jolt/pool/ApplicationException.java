package bea.jolt.pool;

/**
 * The service reported a business logic error; getObject() gives the call's Result.
 */
public class ApplicationException extends RuntimeException
{
    private Result a_result;

    public ApplicationException( Result result)
    {
        super( "Service failed, application code " + result.applicationCode);
        a_result = result;
    }

    public Object getObject()
    {
        return( a_result);
    }
}
