package bea.jolt.pool.asp;

/**
 * Provides standard Jolt naming for bea.jolt.pool.UserInfo.
 */
public class UserInfo extends bea.jolt.pool.UserInfo
{
}
