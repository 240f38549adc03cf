/*
 * Checked exception carrying only a message, passed straight to Exception.
 */
package app.error;

public final class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
