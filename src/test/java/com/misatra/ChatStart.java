package com.misatra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens ChatActivity as a phone would, under Robolectric, types and sends the messages
 * of chat.send (split at |), lets a few poll rounds pass and prints what the screen shows. The
 * backend is at chat.api.url; ROOM_ID and USER_ID come from chat.room and chat.user. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        if (System.getProperty("chat.room") != null) intent.putExtra("ROOM_ID", System.getProperty("chat.room"));
        if (System.getProperty("chat.user") != null) intent.putExtra("USER_ID", System.getProperty("chat.user"));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        for (String text : System.getProperty("chat.send", "").split("\\|")) {
            if (text.isEmpty()) continue;
            ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
            chat.findViewById(R.id.btnSend).performClick();
            pass(Duration.ofMillis(500));
        }
        for (int round = 0; round < 3; round++) pass(Duration.ofSeconds(3));

        System.out.println("title: " + ((TextView) chat.findViewById(R.id.tvChatTitle)).getText());
        LinearLayout messages = chat.findViewById(R.id.llMessages);
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView bubble = (TextView) messages.getChildAt(i);
            int gravity = ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity;
            System.out.println("message: " + (gravity == Gravity.END ? "END   " : "START ") + bubble.getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    /** Lets the given real time pass with the main looper idled, then its clock moved on as much. */
    private static void pass(Duration time) throws InterruptedException {
        for (long waited = 0; waited < time.toMillis(); waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
