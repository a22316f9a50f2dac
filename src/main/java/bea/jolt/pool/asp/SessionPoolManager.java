package bea.jolt.pool.asp;

/**
 * Provides standard Jolt naming for AspSessionPoolManager.
 * <P>Refer to the javadoc for that class for documentation.</P>
 */
public class SessionPoolManager extends AspSessionPoolManager
{
}
