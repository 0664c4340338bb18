/*
 * Shows one chat room's messages and posts new ones through a Retrofit API. A Handler runs poller
 * on the main thread every 3 seconds, and each run calls fetchMessages. fetchMessages asks for
 * messages after lastTimestamp, appends one bubble per message and moves lastTimestamp to the last
 * one. sendMessage posts the typed text and, on success, fetches at once instead of waiting for
 * the next poll. onDestroy removes the poller so no fetch is scheduled after the activity ends.
 */
package com.misatra;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misatra.network.ApiService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChatActivity extends AppCompatActivity {

    private String roomId;
    private String currentUserId;
    private ApiService apiService;
    
    // UI
    private LinearLayout llMessages;
    private EditText etMessage;
    private ScrollView scrollView;
    private Button btnSend;
    /**
     * Null until the first non-empty batch arrives, so the first request passes null as the after
     * value and asks for the room's history. Only fetchMessages' callback changes it.
     */
    private String lastTimestamp = null;
    
    /**
     * Built with no Looper argument, so it binds to the thread that creates the activity, the main
     * thread. The poller therefore runs where it may touch views.
     */
    private Handler handler = new Handler();
    private Runnable poller = new Runnable() {
        @Override
        public void run() {
            fetchMessages();
            // Rescheduled as soon as the fetch is enqueued, not when it completes. A slow response
            // can overlap the next poll, which is why fetchMessages compares timestamps.
            handler.postDelayed(this, 3000); 
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Get Data
        roomId = getIntent().getStringExtra("ROOM_ID");
        currentUserId = getIntent().getStringExtra("USER_ID");
        
        // Both extras are required: roomId addresses every request, and currentUserId is sent with
        // messages and decides which side each bubble sits on.
        if (roomId == null || currentUserId == null) {
            Toast.makeText(this, "Error: Missing Info", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView)findViewById(R.id.tvChatTitle)).setText("Chat Room"); // Generic title

        llMessages = findViewById(R.id.llMessages);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);
        scrollView = findViewById(R.id.scrollView);

        // The base URL can be overridden by a system property; Retrofit's builder rejects a base
        // URL that does not end in a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("chat.api.url", "https://chat-backend.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);

        btnSend.setOnClickListener(v -> sendMessage());

        // Posted rather than called directly, so the first fetch runs after onCreate returns; from
        // then on the poller reschedules itself.
        handler.post(poller);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(poller); 
    }

    private void sendMessage() {
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) return;
        
        etMessage.setText("");
        
        apiService.sendMessage(new ApiService.MessageRequest(roomId, currentUserId, text)).enqueue(new Callback<ApiService.MessageResponse>() {
            @Override
            public void onResponse(Call<ApiService.MessageResponse> call, Response<ApiService.MessageResponse> response) {
                if (response.isSuccessful()) {
                    // The sent message is only shown when a fetch returns it, which also moves
                    // lastTimestamp past it.
                    fetchMessages(); 
                } else {
                    Toast.makeText(ChatActivity.this, "Failed to send", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiService.MessageResponse> call, Throwable t) {
                 Toast.makeText(ChatActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchMessages() {
        final String after = lastTimestamp;
        apiService.getMessages(roomId, after).enqueue(new Callback<List<ApiService.MessageResponse>>() {
            @Override
            public void onResponse(Call<List<ApiService.MessageResponse>> call, Response<List<ApiService.MessageResponse>> response) {
                // A fetch that was under way with the same lastTimestamp has already added these
                // messages; the next poll asks from the new lastTimestamp.
                if (!TextUtils.equals(after, lastTimestamp)) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<ApiService.MessageResponse> messages = response.body();
                    // An empty batch leaves lastTimestamp and the scroll position unchanged.
                    if (messages.isEmpty()) return;

                    for (ApiService.MessageResponse msg : messages) {
                        addMessageView(msg);
                        // After a batch of three messages, lastTimestamp holds the third one's
                        // timestamp, so the next request starts after it.
                        lastTimestamp = msg.timestamp; 
                    }
                    // Posted so the scroll runs after the new views have been laid out.
                    scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                }
            }

            // Failures are dropped silently; the next poll retries with the same lastTimestamp.
            @Override
            public void onFailure(Call<List<ApiService.MessageResponse>> call, Throwable t) {
            }
        });
    }

    private void addMessageView(ApiService.MessageResponse msg) {
        TextView tv = new TextView(this);
        tv.setText(msg.content);
        
        tv.setPadding(32, 24, 32, 24);
        tv.setTextSize(16);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 8, 0, 8);

        // The user's own messages align to the end with a green-tinted background; all others
        // align to the start on white.
        if (msg.sender_id.equals(currentUserId)) {
             params.gravity = Gravity.END; 
             tv.setBackgroundColor(0xFFDCF8C6); 
             tv.setTextColor(Color.BLACK); 
        } else {
             params.gravity = Gravity.START;
             tv.setBackgroundColor(Color.WHITE); 
             tv.setTextColor(Color.BLACK);
        }
        
        tv.setLayoutParams(params);
        llMessages.addView(tv); 
    }
}
