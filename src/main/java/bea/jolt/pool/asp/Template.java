package bea.jolt.pool.asp;

/**
 * Provides standard Jolt naming for AspTemplate.
 */
public class Template extends AspTemplate
{
}
