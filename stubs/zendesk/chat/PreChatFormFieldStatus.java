// Stand-in for the support-chat SDK, which no registry here serves and which talks to a vendor's
// chat service: it keeps what the app hands it, with only the members that the app calls.
package zendesk.chat;

public enum PreChatFormFieldStatus {
    REQUIRED
}
