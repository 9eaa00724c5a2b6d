package unnamed;

/**
 * Ends a servlet's work once its reply is written.
 */
public class AuthException extends RuntimeException {

    public AuthException(String message) {
        super(message);
    }
}
