// Small working replacement of the UI engine's method call: a method name and named arguments.
package channel;

import java.util.Map;

public class PlatformCall {
    public final String method;
    private final Map<String, ?> arguments;

    public PlatformCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return (T) arguments.get(key);
    }
}
