package bea.jolt.pool;

/**
 * The output parameters of a call, with its error state.
 */
public class Result extends DataSet
{
    protected int errtype;          // 0 none, 1 application error, 2 system error
    protected int errno;
    protected String errmsg;
    protected int detailErrno;
    protected String detailErrmsg;
    protected int applicationCode;

    public Result( int size)
    {
        super( size);
    }
}
