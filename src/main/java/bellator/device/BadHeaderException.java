/*
 * Unchecked exception that carries the rejected header bytes so callers can reuse them.
 */
package bellator.device;

final class BadHeaderException extends RuntimeException {

    final byte[] header;

    BadHeaderException(byte[] header) {
        this.header = header;
    }
}
