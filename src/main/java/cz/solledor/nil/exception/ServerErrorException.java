package cz.solledor.nil.exception;

/**
 * The server answered a request with an error status instead of data.
 */
public class ServerErrorException extends Exception {

    public ServerErrorException(String message) {
        super(message);
    }
}
