// Stand-in for the support-chat SDK, which no registry here serves and which talks to a vendor's
// chat service: it keeps what the app hands it, with only the members that the app calls.
package callback;

public abstract class ServiceCallback<T> {
    public abstract void onSuccess(T value);

    public abstract void onError(ServiceError error);
}
