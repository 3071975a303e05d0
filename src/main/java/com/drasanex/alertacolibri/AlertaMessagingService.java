/*
 * Handles Firebase Cloud Messaging callbacks by writing new tokens and data to the alerta_colibri
 * preferences. The tipo field of each message routes it to a progress update, an alert closure, or
 * a new alert shown by AlarmaHelper.
 */
package com.drasanex.alertacolibri;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe los mensajes de datos de FCM: avance de la atención, cierre de una
 * alerta, o una alerta nueva, que muestra AlarmaHelper.
 */
public class AlertaMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences sp = getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE);
        // token_nuevo flags that the stored token has not yet been passed on.
        sp.edit().putString("fcm_token", token).putBoolean("token_nuevo", true).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage mensaje) {
        SharedPreferences sp = getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE);
        // Arrival time is recorded and the old error cleared before parsing, so even an empty
        // message updates what estado reports.
        sp.edit().putLong("ultima_llegada", System.currentTimeMillis())
          .putString("ultimo_error", "").apply();
        Map<String, String> d = mensaje.getData();
        if (d == null || d.isEmpty()) return;
        try {
            if ("atencion".equals(d.get("tipo"))) {
                // Datos en vivo del avance: se guardan y la pantalla los muestra.
                String id = d.get("id");
                if (id != null) {
                    // Keys combine field and alert id, for example id a1 with camino 3 stores
                    // camino_a1 = 3.
                    sp.edit()
                        .putInt("camino_" + id, entero(d.get("camino")))
                        .putInt("c911_" + id, entero(d.get("c911")))
                        .apply();
                    AlarmaActivity.refrescarAtencion();
                }
            } else if ("cierre".equals(d.get("tipo"))) {
                AlarmaHelper.finalizar(getApplicationContext());
                AlarmaHelper.avisarCierre(getApplicationContext(),
                        d.get("id"), d.get("titulo"), d.get("texto"));
                AlarmaActivity.alertaCerrada(d.get("id"), d.get("titulo"), d.get("texto"));
            } else {
                // Any other or missing tipo is treated as a new alert.
                AlarmaHelper.mostrar(getApplicationContext(), d);
            }
        } catch (Exception e) {
            // Queda registrado el error; estado() lo devuelve.
            sp.edit().putString("ultimo_error", String.valueOf(e)).apply();
        }
    }

    private static int entero(String s) {
        // Null or non-numeric text, such as "abc", gives 0.
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
}
