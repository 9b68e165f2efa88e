/*
 * Declares an empty package-private final class that has no members.
 */
package bellator.device;

final class Reserved {
}
