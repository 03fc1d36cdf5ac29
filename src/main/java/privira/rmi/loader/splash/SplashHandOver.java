/*
 * Marker interface with no members; implementing it adds no methods.
 */
package privira.rmi.loader.splash;

public interface SplashHandOver
{
}
