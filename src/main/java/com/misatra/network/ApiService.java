/*
 * Declares the app's HTTP endpoints as a Retrofit interface, with the request and response shapes
 * nested beside them. Each method returns a Call that does nothing until it is executed or
 * enqueued. Login, the home feed, chat requests, messages, pings and status updates each map to
 * one path.
 */
package com.misatra.network;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    @POST("auth/login")
    Call<UserResponse> login(@Body LoginRequest request);

    @GET("home")
    Call<HomeResponse> getHome(@Query("userId") String userId);

    @POST("chat/request")
    Call<ChatResponse> requestChat(@Body ChatRequestData request);

    /**
     * A Void call carries no response body, so only the HTTP status tells the caller whether the
     * ping was accepted.
     */
    @POST("ping")
    Call<Void> sendPing(@Body PingRequest request);

    @POST("chat/messages")
    Call<MessageResponse> sendMessage(@Body MessageRequest request);

    /**
     * Retrofit leaves out a query parameter whose value is null, so passing a null after omits it
     * from the request.
     */
    @GET("chat/messages")
    Call<List<MessageResponse>> getMessages(
            @Query("roomId") String roomId,
            @Query("after") String after
    );

    @POST("status")
    Call<Void> setStatus(@Body StatusRequest request);

    class MessageRequest {
        String roomId;
        String senderId;
        String content;
        public MessageRequest(String roomId, String senderId, String content) {
            this.roomId = roomId; this.senderId = senderId; this.content = content;
        }
    }

    /**
     * The fields are snake_case while MessageRequest uses camelCase, so each class must match the
     * keys the server actually uses.
     */
    class MessageResponse {
        public String id;
        public String room_id;
        public String sender_id;
        public String content;
        public String timestamp;
    }

    class LoginRequest {
        String accessToken;
        public LoginRequest(String token) { this.accessToken = token; }
    }

    class UserResponse {
        public String id;
        public String name;
        public String avatar_url;
    }

    class FriendStatus {
        public UserResponse user;
        public String status;
    }

    class HomeResponse {
        public List<FriendStatus> friends;
        public int energy_circle;
    }

    class ChatRequestData {
        String senderId;
        String receiverId;
        public ChatRequestData(String senderId, String receiverId) { this.senderId = senderId; this.receiverId = receiverId; }
    }

    class ChatResponse {
        public String roomId;
        public String status;
    }

    class PingRequest {
        String senderId;
        public PingRequest(String uid) { this.senderId = uid; }
    }

    class StatusRequest {
        String userId;
        String content;
        public StatusRequest(String uid, String content) { this.userId = uid; this.content = content; }
    }
}
