// Stand-in for the UI engine's host activity: the engine itself is not rebuilt. It holds the
// messenger through which the engine's code and the Android side exchange channel messages, and
// sends nothing by itself.
package io.flutter.embedding.android;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class FlutterActivity extends Activity {
    private final Engine engine = new Engine();

    public Engine getFlutterEngine() {
        return engine;
    }

    public static class Engine {
        private final DartExecutor dartExecutor = new DartExecutor();

        public DartExecutor getDartExecutor() {
            return dartExecutor;
        }
    }

    public static class DartExecutor {
        private final Messenger messenger = new Messenger();

        public Messenger getBinaryMessenger() {
            return messenger;
        }
    }

    public static class Messenger {
        public interface MessageHandler {
            void onMessage(Object message, Consumer<Object> reply);
        }

        private final Map<String, MessageHandler> handlers = new HashMap<>();

        /** The Android side: one handler per channel name. */
        public void setMessageHandler(String channel, MessageHandler handler) {
            handlers.put(channel, handler);
        }

        /** The engine's side: the handler of that channel gets the message and answers through reply. */
        public void send(String channel, Object message, Consumer<Object> reply) {
            MessageHandler handler = handlers.get(channel);
            if (handler != null) {
                handler.onMessage(message, reply);
            }
        }
    }
}
