package bellator.device;

/**
 * Empty class
 */
final class Placeholder {}
