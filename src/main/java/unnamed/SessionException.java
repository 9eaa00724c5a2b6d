/*
 * An unchecked exception with no message or state of its own.
 */
package unnamed;

public class SessionException extends RuntimeException {
}
