package basetools;

/**
 * This class is an exception to be returned and to flag that the operation
 * should stop in import
 */
public class ImportException extends Exception{

    public ImportException(String message)
    {
        // The message passed here is what getMessage returns.
        super(message);
    }
    
}
