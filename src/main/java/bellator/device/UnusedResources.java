/*
 * Declares no fields or methods; nothing in it can be referenced.
 */
package bellator.device;

public final class	UnusedResources {
}
