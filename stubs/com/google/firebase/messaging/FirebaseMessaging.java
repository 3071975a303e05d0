// Stand-in del cliente de Firebase Cloud Messaging (ver README): el cliente real solo funciona con
// Google Play services y los servidores de Google, que aquí no hay. Solo lo que la app usa.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** El token de esta instalación: se crea una vez al azar y se guarda. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCIA = new FirebaseMessaging();
    /** Lo fija FirebaseInitProvider al arrancar la app. */
    public static Context contexto;

    public static FirebaseMessaging getInstance() {
        return INSTANCIA;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences sp = contexto.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            sp.edit().putString("token", token).apply();
            // Un token nuevo se le entrega al servicio de mensajería que declara el manifiesto.
            String paquete = contexto.getPackageName();
            ResolveInfo servicio = contexto.getPackageManager().resolveService(
                    new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(paquete), 0);
            if (servicio != null) {
                contexto.startService(new Intent(FirebaseMessagingService.NEW_TOKEN)
                        .setClassName(paquete, servicio.serviceInfo.name).putExtra("token", token));
            }
        }
        return Tasks.forResult(token);
    }
}
