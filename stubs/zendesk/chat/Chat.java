// Stand-in for the support-chat SDK, which no registry here serves and which talks to a vendor's
// chat service: it keeps what the app hands it, with only the members that the app calls.
package zendesk.chat;

import android.content.Context;

import callback.ServiceCallback;

public enum Chat {
    INSTANCE;

    private String accountKey;
    private final Providers providers = new Providers();

    public void init(Context context, String accountKey) {
        this.accountKey = accountKey;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public Providers providers() {
        return providers;
    }

    public static class Providers {
        private final ProfileProvider profileProvider = new ProfileProvider();

        public ProfileProvider profileProvider() {
            return profileProvider;
        }
    }

    public static class ProfileProvider {
        private VisitorInfo visitorInfo;

        public void setVisitorInfo(VisitorInfo visitorInfo, ServiceCallback<Void> callback) {
            this.visitorInfo = visitorInfo;
            callback.onSuccess(null);
        }

        public VisitorInfo getVisitorInfo() {
            return visitorInfo;
        }
    }
}
