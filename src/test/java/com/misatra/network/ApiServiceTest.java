/*
 * Calls each ApiService endpoint through Retrofit and Gson against a fresh ChatBackend on a free
 * port, checking parsed bodies and the status codes for unknown ids. The server keeps statuses,
 * pings, chat asks and rooms in memory per instance, so each test starts from none of them.
 * Accounts, tokens and friend lists come from stubs/accounts.json, which the server reads by a
 * relative path, so tests must run from the directory holding stubs; the tests expect ana's
 * friends to be ben and then cleo.
 */
package com.misatra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.ChatBackend;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Each call of ApiService against the backend's stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    private HttpServer backend;
    private ApiService api;

    @Before
    public void startBackend() throws Exception {
        backend = ChatBackend.start(0);
        // Retrofit rejects a base URL whose path does not end in "/", hence the trailing slash
        // after api.
        api = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + backend.getAddress().getPort() + "/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    @Test
    public void loginFindsTheAccountOfItsToken() throws Exception {
        // The server scans accounts for the matching token and answers with the public fields
        // only.
        ApiService.UserResponse user = api.login(new ApiService.LoginRequest("token-ben")).execute().body();
        assertEquals("ben", user.id);
        assertEquals("Ben", user.name);
        assertEquals("https://chat-backend.example/avatars/ben.png", user.avatar_url);
        // An unknown token gets 401 with no body, so only the code is checked.
        assertEquals(401, api.login(new ApiService.LoginRequest("nobody")).execute().code());
    }

    @Test
    public void homeShowsFriendsStatusesAndTheirPings() throws Exception {
        assertEquals(204, api.setStatus(new ApiService.StatusRequest("ben", "at lunch")).execute().code());
        // Pings count per sender; ana's energy sums only her friends' counts, ben 1 plus cleo 1
        // gives 2, and her own ping is left out.
        api.sendPing(new ApiService.PingRequest("ben")).execute();
        api.sendPing(new ApiService.PingRequest("cleo")).execute();
        api.sendPing(new ApiService.PingRequest("ana")).execute();

        ApiService.HomeResponse home = api.getHome("ana").execute().body();
        assertEquals(2, home.energy_circle);
        // Friends come back in the order of ana's friend list.
        assertEquals("ben", home.friends.get(0).user.id);
        assertEquals("at lunch", home.friends.get(0).status);
        assertEquals("Cleo", home.friends.get(1).user.name);
        // cleo never set a status; the server's null map value is left out by Gson when written,
        // so the field stays null.
        assertNull(home.friends.get(1).status);
        assertEquals(404, api.getHome("nobody").execute().code());
        assertEquals(404, api.sendPing(new ApiService.PingRequest("nobody")).execute().code());
    }

    @Test
    public void chatRequestIsAcceptedOnceBothAsk() throws Exception {
        // The first ask only records ana>ben, so the room is pending.
        ApiService.ChatResponse first = api.requestChat(new ApiService.ChatRequestData("ana", "ben")).execute().body();
        assertEquals("pending", first.status);
        // The reverse ask finds ana>ben already recorded, so it is accepted, and the sorted ids
        // give the same "ana_ben" room.
        ApiService.ChatResponse second = api.requestChat(new ApiService.ChatRequestData("ben", "ana")).execute().body();
        assertEquals("accepted", second.status);
        assertEquals(first.roomId, second.roomId);
        assertEquals(404, api.requestChat(new ApiService.ChatRequestData("ana", "nobody")).execute().code());
    }

    @Test
    public void messagesComeBackInOrderAndAfterATimestamp() throws Exception {
        String room = api.requestChat(new ApiService.ChatRequestData("ana", "ben")).execute().body().roomId;
        // The answer echoes the stored message, including the timestamp used below.
        ApiService.MessageResponse hi = api.sendMessage(new ApiService.MessageRequest(room, "ana", "hi")).execute().body();
        assertEquals("ana", hi.sender_id);
        assertEquals(room, hi.room_id);
        api.sendMessage(new ApiService.MessageRequest(room, "ben", "hello")).execute();

        // A null after is left out of the query by Retrofit, so the server returns the whole room
        // in insertion order.
        List<ApiService.MessageResponse> all = api.getMessages(room, null).execute().body();
        assertEquals(2, all.size());
        assertEquals("hi", all.get(0).content);
        assertEquals("hello", all.get(1).content);
        // The server keeps timestamps strictly increasing even within one millisecond, so only
        // "hello" is after "hi".
        List<ApiService.MessageResponse> later = api.getMessages(room, hi.timestamp).execute().body();
        assertEquals(1, later.size());
        assertEquals("hello", later.get(0).content);

        // cleo is not one of the ids in "ana_ben", giving 403.
        assertEquals(403, api.sendMessage(new ApiService.MessageRequest(room, "cleo", "me too")).execute().code());
        // Blank content is refused with 400.
        assertEquals(400, api.sendMessage(new ApiService.MessageRequest(room, "ana", " ")).execute().code());
        // Unknown rooms give 404 for sending and for reading alike.
        assertEquals(404, api.sendMessage(new ApiService.MessageRequest("nowhere", "ana", "hi")).execute().code());
        assertEquals(404, api.getMessages("nowhere", null).execute().code());
    }
}
