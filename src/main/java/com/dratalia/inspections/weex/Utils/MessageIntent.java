package com.dratalia.inspections.weex.Utils;

import android.content.Intent;

/**
 * EventBus message that carries an Intent to the page whose router matches its action.
 */
public class MessageIntent {
    public Intent intent;

    public MessageIntent(Intent intent) {
        this.intent = intent;
    }
}
