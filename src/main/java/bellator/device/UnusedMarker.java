/*
 * Declares an empty final class with no fields or methods.
 */
package bellator.device;

final class UnusedMarker {}
