/*
 * An unchecked exception whose only content is the message it is given.
 */
package unnamed;

public class UploadFailedException extends RuntimeException {

    public UploadFailedException(String message) {
        super(message);
    }
}
