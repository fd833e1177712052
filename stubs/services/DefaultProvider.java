// Stand-in for the default service provider that a Kotlin ServiceLoader lookup returns.
package services;

public class DefaultProvider {
}
