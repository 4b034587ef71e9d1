// Small working replacement of the UI engine's platform channel: method calls sent on a named
// channel of the engine's messenger reach the call handler, whose reply goes back to the caller.
package channel;

import io.flutter.embedding.android.FlutterActivity;

public class PlatformChannel {
    public interface CallHandler {
        void onCall(PlatformCall call, Reply result);
    }

    public interface Reply {
        void success(Object value);
    }

    private final FlutterActivity.Messenger messenger;
    private final String name;

    public PlatformChannel(FlutterActivity.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> handler.onCall((PlatformCall) message, reply::accept));
    }
}
