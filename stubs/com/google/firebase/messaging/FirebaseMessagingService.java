// Stand-in del cliente de Firebase Cloud Messaging (ver README): el cliente real solo funciona con
// Google Play services y los servidores de Google, que aquí no hay. Solo lo que la app usa.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Servicio que recibe lo que entrega el servicio de push, por su intent de arranque: un mensaje
 * de datos (acción MESSAGING_EVENT, los datos como extras) llega a onMessageReceived; un token
 * nuevo (acción NEW_TOKEN, extra "token") llega a onNewToken.
 */
public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String accion = intent == null ? null : intent.getAction();
        if (NEW_TOKEN.equals(accion)) {
            onNewToken(intent.getStringExtra("token"));
        } else if (MESSAGING_EVENT.equals(accion)) {
            Map<String, String> datos = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String k : extras.keySet()) datos.put(k, String.valueOf(extras.get(k)));
            }
            onMessageReceived(new RemoteMessage(datos));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage mensaje) {}
}
