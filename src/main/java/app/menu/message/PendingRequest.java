package app.menu.message;

/** A message on its way to the router and the callback its reply goes to. */
public class PendingRequest {

    /** Receives the reply to a request, or a message a listener matched. */
    public interface Callback {
        void onMessage(Message msg);
    }

    private final Message message;
    private Callback callback;

    public PendingRequest(Message message) {
        this.message = message;
    }

    public PendingRequest(Message message, Callback callback) {
        this.message = message;
        this.callback = callback;
    }

    public Message getMessage() {
        return message;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
