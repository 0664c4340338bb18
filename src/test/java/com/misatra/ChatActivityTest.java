/*
 * Drives ChatActivity under Robolectric against a ChatBackend started on a free local port for
 * each test, with real HTTP between them and the URL handed over through the chat.api.url
 * property. Setup opens a room for ana and ben, and tests seed messages straight through a
 * Retrofit ApiService, as another client would. Because answers come back on network threads,
 * waits go through await, which sleeps in real time and idles the main looper so posted callbacks
 * run. idleFor moves the looper clock ahead so the screen's delayed work comes due.
 */
package com.misatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.ChatBackend;
import com.misatra.network.ApiService;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The chat screen against the backend's stand-in (stubs/), with real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * A new server per test, and ChatBackend holds all state in memory per instance, so every test
     * starts with empty rooms.
     */
    private HttpServer backend;
    private ApiService api;
    /**
     * ChatBackend orders the two ids, so for ana and ben this is "ana_ben".
     */
    private String room;

    @Before
    public void startBackend() throws Exception {
        backend = ChatBackend.start(0);
        String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/";
        // Set before any activity is built, so each screen opened in this test reaches this test's
        // port; teardown clears it.
        System.setProperty("chat.api.url", url);
        api = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build()
                .create(ApiService.class);
        // Only ana asks, so the answer is "pending", but ChatBackend creates the room on the first
        // ask, so messages can be sent into it at once.
        room = api.requestChat(new ApiService.ChatRequestData("ana", "ben")).execute().body().roomId;
    }

    @After
    public void stopBackend() {
        backend.stop(0);
        System.clearProperty("chat.api.url");
    }

    /**
     * setup() takes the activity through create, start and resume; a null userId leaves USER_ID
     * out of the intent entirely.
     */
    private static ActivityController<ChatActivity> open(String roomId, String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("ROOM_ID", roomId);
        if (userId != null) intent.putExtra("USER_ID", userId);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** Lets real time pass with the main looper idled, so that real HTTP answers arrive. */
    private static boolean await(BooleanSupplier done, int millis) throws InterruptedException {
        // The condition is checked before each 20 ms step, so 5000 ms allows at most 250 rounds;
        // with a condition that never holds it is simply a fixed wait with idling, used to let
        // late answers land before asserting that nothing more arrived.
        for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a condition met by the last idle still counts.
        return done.getAsBoolean();
    }

    /**
     * Goes around the screen, so the message reaches the server without any view being touched;
     * the response is ignored.
     */
    private void send(String sender, String content) throws Exception {
        api.sendMessage(new ApiService.MessageRequest(room, sender, content)).execute();
    }

    /**
     * The cast to ColorDrawable throws if the bubble's background is anything but a plain color.
     */
    private static void assertBubble(TextView bubble, String text, int gravity, int color) {
        assertEquals(text, bubble.getText().toString());
        assertEquals(gravity, ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity);
        assertEquals(color, ((ColorDrawable) bubble.getBackground()).getColor());
    }

    @Test
    public void opensARoomOnlyWithItsIds() {
        ChatActivity chat = open(room, "ana").get();
        assertEquals("Chat Room", ((TextView) chat.findViewById(R.id.tvChatTitle)).getText().toString());
        assertEquals("Send", ((Button) chat.findViewById(R.id.btnSend)).getText().toString());
        assertTrue(chat.findViewById(R.id.scrollView).isShown());
        assertTrue(chat.findViewById(R.id.etMessage).isShown());

        // Without USER_ID the screen is expected to toast and finish.
        ChatActivity noUser = open(room, null).get();
        assertEquals("Error: Missing Info", ShadowToast.getTextOfLatestToast());
        assertTrue(noUser.isFinishing());
    }

    @Test
    public void showsMessagesOnTheirSidesAndPollsOnlyWhatIsNew() throws Exception {
        // Both messages exist before the screen opens, so the first load has to bring them.
        send("ana", "hi");
        send("ben", "hello");
        ActivityController<ChatActivity> controller = open(room, "ben");
        LinearLayout messages = controller.get().findViewById(R.id.llMessages);
        assertTrue(await(() -> messages.getChildCount() == 2, 5000));
        // Viewed as ben: ana's message sits at START on white, ben's own at END on 0xFFDCF8C6.
        assertBubble((TextView) messages.getChildAt(0), "hi", Gravity.START, 0xFFFFFFFF);
        assertBubble((TextView) messages.getChildAt(1), "hello", Gravity.END, 0xFFDCF8C6);

        send("ana", "how are you?");
        // Moves the clock 3 s so the next poll comes due; its answer still needs real time, hence
        // the await after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(await(() -> messages.getChildCount() == 3, 5000));
        assertBubble((TextView) messages.getChildAt(2), "how are you?", Gravity.START, 0xFFFFFFFF);
        // A further poll must add nothing: ChatBackend filters with a strictly greater timestamp,
        // so asking after the last message's timestamp returns an empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> false, 500);
        assertEquals(3, messages.getChildCount());

        // After destroy, 6 s of clock and a new message must leave the count at 3, meaning polling
        // has stopped.
        controller.pause().stop().destroy();
        send("ana", "bye");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> false, 500);
        assertEquals(3, messages.getChildCount());
    }

    @Test
    public void sendsTrimmedTextAndShowsItOnceSent() throws Exception {
        ChatActivity chat = open(room, "ana").get();
        EditText field = chat.findViewById(R.id.etMessage);
        LinearLayout messages = chat.findViewById(R.id.llMessages);
        // Whitespace only: the field keeps its text and the server holds no message, checked
        // through getMessages with no after.
        field.setText("   ");
        chat.findViewById(R.id.btnSend).performClick();
        await(() -> false, 500);
        assertEquals("   ", field.getText().toString());
        assertTrue(api.getMessages(room, null).execute().body().isEmpty());

        field.setText("  hi ben  ");
        chat.findViewById(R.id.btnSend).performClick();
        // The field is expected to clear on the click itself, before any answer comes back.
        assertEquals("", field.getText().toString());
        // The send's answer comes in, then its refresh and the next poll are under way at once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(await(() -> messages.getChildCount() == 1, 5000));
        await(() -> false, 500);
        assertEquals(1, messages.getChildCount());
        assertBubble((TextView) messages.getChildAt(0), "hi ben", Gravity.END, 0xFFDCF8C6);
    }

    @Test
    public void aRefusedOrUnreachableSendShowsAToast() throws Exception {
        // ChatBackend answers 404 for a room it does not know, which should give "Failed to send".
        ChatActivity chat = open("no-such-room", "ana").get();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("hi");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(await(() -> "Failed to send".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // With the server gone the connection itself fails, which should give "Network Error"
        // instead.
        backend.stop(0);
        chat = open(room, "ana").get();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("hi");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(await(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
