// Stand-in for the alternative service provider that a Kotlin ServiceLoader lookup returns.
package services;

public class AltProvider {
}
