/*
 * Declares an empty final class with no members or behavior.
 */
package bellator.device;

final class EmptyMarker {
}
