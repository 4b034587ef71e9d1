// Stand-in for the support-chat SDK, which no registry here serves and which talks to a vendor's
// chat service: it keeps what the app hands it, with only the members that the app calls.
package zendesk.chat;

public class VisitorInfo {
    public String name;
    public String phoneNumber;
    public String email;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final VisitorInfo visitorInfo = new VisitorInfo();

        public Builder withName(String name) {
            visitorInfo.name = name;
            return this;
        }

        public Builder withPhoneNumber(String phoneNumber) {
            visitorInfo.phoneNumber = phoneNumber;
            return this;
        }

        public Builder withEmail(String email) {
            visitorInfo.email = email;
            return this;
        }

        public VisitorInfo build() {
            return visitorInfo;
        }
    }
}
