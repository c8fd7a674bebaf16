/**
 * Thrown when a class file cannot be parsed.
 */

public class InvalidClassException extends Exception {
    public InvalidClassException() {
        super();
    }

    public InvalidClassException(String reason) {
        super(reason);
    }
}
