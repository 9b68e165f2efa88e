/*
 * Declares an empty package-private class with no members.
 */
package bellator.device;

final class Help {}
