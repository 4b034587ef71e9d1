// Stand-in for the support-chat SDK, which no registry here serves and which talks to a vendor's
// chat service: it keeps what the app hands it, with only the members that the app calls.
// This screen is a plain stand-in for the chat UI: it shows the icon it was opened with.
package zendesk.classic.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;

public class MessagingActivity extends Activity {
    public static final String EXTRA_ENGINE = "engine";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_CONFIGURATION = "configuration";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(getIntent().getIntExtra(EXTRA_ICON, 0));
        setContentView(icon);
    }

    public static class Builder {
        private ChatEngine engine;
        private int icon;

        public Builder withEngines(ChatEngine engine) {
            this.engine = engine;
            return this;
        }

        public Builder withBotAvatarDrawable(int icon) {
            this.icon = icon;
            return this;
        }

        public void show(Context context, ChatConfiguration configuration) {
            Intent intent = new Intent(context, MessagingActivity.class)
                    .putExtra(EXTRA_ENGINE, engine)
                    .putExtra(EXTRA_ICON, icon)
                    .putExtra(EXTRA_CONFIGURATION, configuration);
            context.startActivity(intent);
        }
    }
}
