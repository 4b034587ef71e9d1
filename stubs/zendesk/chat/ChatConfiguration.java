// Stand-in for the support-chat SDK, which no registry here serves and which talks to a vendor's
// chat service: it keeps what the app hands it, with only the members that the app calls.
package zendesk.chat;

import java.io.Serializable;

public class ChatConfiguration implements Serializable {
    public boolean preChatFormEnabled;
    public boolean agentAvailabilityEnabled;
    public boolean offlineFormEnabled;
    public PreChatFormFieldStatus nameFieldStatus;
    public PreChatFormFieldStatus phoneFieldStatus;
    public PreChatFormFieldStatus emailFieldStatus;
    public ChatMenuAction[] chatMenuActions;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ChatConfiguration configuration = new ChatConfiguration();

        public Builder withPreChatFormEnabled(boolean enabled) {
            configuration.preChatFormEnabled = enabled;
            return this;
        }

        public Builder withAgentAvailabilityEnabled(boolean enabled) {
            configuration.agentAvailabilityEnabled = enabled;
            return this;
        }

        public Builder withOfflineFormEnabled(boolean enabled) {
            configuration.offlineFormEnabled = enabled;
            return this;
        }

        public Builder withNameFieldStatus(PreChatFormFieldStatus status) {
            configuration.nameFieldStatus = status;
            return this;
        }

        public Builder withPhoneFieldStatus(PreChatFormFieldStatus status) {
            configuration.phoneFieldStatus = status;
            return this;
        }

        public Builder withEmailFieldStatus(PreChatFormFieldStatus status) {
            configuration.emailFieldStatus = status;
            return this;
        }

        public Builder withChatMenuActions(ChatMenuAction... actions) {
            configuration.chatMenuActions = actions;
            return this;
        }

        public ChatConfiguration build() {
            return configuration;
        }
    }
}
