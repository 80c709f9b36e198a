package com.zallalio.primecine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    // Endpoint do site que guarda o token de cada usuário.
    static String TOKEN_URL = "https://streaming-site.example/api/fcm-token";

    /**
     * Chamado pelo FCM quando o token do dispositivo muda. Guarda o novo token e, se o usuário já
     * é conhecido (usuario_id gravado por MainActivity.inicializarFCM), envia-o ao servidor.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        // The token is saved before the user check, so a token that arrives before any user is
        // known is still kept.
        super.onNewToken(token);
        Log.d(TAG, "FCM: novo token recebido");

        SharedPreferences prefs = getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();

        // 0 is the default when no user id was ever stored; only positive ids trigger a send.
        int usuarioId = prefs.getInt("usuario_id", 0);
        if (usuarioId > 0) {
            enviarTokenParaServidor(token, usuarioId);
        }
    }

    /**
     * Envia o token e o usuario_id ao servidor num POST de formulário, fora da thread principal.
     */
    public static void enviarTokenParaServidor(String token, int usuarioId) {
        // The send runs on its own thread because Android does not allow network calls on the main
        // thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Only the token needs encoding, since usuarioId is an int. Example: token "a:b"
                // and user 42 give "token=a%3Ab&usuario_id=42".
                byte[] body = ("token=" + URLEncoder.encode(token, "UTF-8")
                        + "&usuario_id=" + usuarioId).getBytes(StandardCharsets.UTF_8);
                // TOKEN_URL is read at send time, so a value assigned to it later, as
                // MainActivityTest does, takes effect.
                conn = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // Reading the response code completes the request. Any IOException is only logged,
                // and the token is not retried.
                Log.d(TAG, "FCM: token enviado, HTTP " + conn.getResponseCode());
            } catch (IOException e) {
                Log.w(TAG, "FCM: falha ao enviar token", e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
