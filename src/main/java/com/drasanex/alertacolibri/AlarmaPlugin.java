/*
 * Exposes native Android alarm functions to the web layer through Capacitor under the name Alarma,
 * and each plugin method ends its PluginCall with one resolve or reject. Status checks, the test
 * alarm, silencing and finishing go to AlarmaHelper and the static flags of SirenaService.
 * Settings screens all open through the shared abrir helper. State shared with
 * AlertaMessagingService lives in the private preferences file alerta_colibri: the last arrival
 * time, the last error and the house list. getActivity() may be null, so the methods that touch
 * the window or the launch intent check it first.
 */
package com.drasanex.alertacolibri;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Puente entre la app web (JavaScript) y el código nativo Android.
 *
 * En la web, cualquier llamada a Capacitor.Plugins.Alarma.* termina aquí.
 */
@CapacitorPlugin(
    name = "Alarma",
    permissions = {
        @Permission(alias = "notificaciones", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class AlarmaPlugin extends Plugin {

    @Override
    public void load() {
        // Notification channels are created as soon as Capacitor loads the plugin, before any
        // alert can be shown from the web side.
        AlarmaHelper.crearCanales(getContext());
    }

    // Gives the system NotificationManager, used for the do-not-disturb and full-screen checks
    // below.
    private NotificationManager nm() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ===== Estado de los permisos y de la última alerta recibida =====
    @PluginMethod
    public void estado(PluginCall call) {
        // Runs the channel setup again on every status check, not only at load.
        AlarmaHelper.crearCanales(getContext());
        JSObject r = new JSObject();
        r.put("notificaciones", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // Each permission flag is reported as true on versions older than the API that introduced
        // it, so the web side treats missing features as already granted.
        r.put("noMolestar", Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || nm().isNotificationPolicyAccessGranted());
        // canUseFullScreenIntent exists from API 34 onward.
        r.put("pantallaCompleta", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || nm().canUseFullScreenIntent());
        r.put("version", Build.VERSION.SDK_INT);
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        r.put("bateria", Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        SharedPreferences sp = getContext().getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE);
        // Written by AlertaMessagingService on each incoming message; 0 means no message has
        // arrived since install or data clear.
        r.put("ultimaLlegada", sp.getLong("ultima_llegada", 0));
        // Empty when the last message was handled without error, because each arrival clears this
        // key before processing.
        r.put("ultimoError", sp.getString("ultimo_error", ""));
        r.put("sirenaActiva", SirenaService.activa);
        r.put("enCurso", SirenaService.enCurso);
        // Permiso de mostrar sobre otras apps
        r.put("superponer", Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || android.provider.Settings.canDrawOverlays(getContext()));
        call.resolve(r);
    }

    // ===== Abrir WhatsApp en el celular =====
    // Se pide en formato https (wa.me) y en orden: primero WhatsApp común,
    // luego WhatsApp Business, y al final cualquier app que abra el enlace.
    @PluginMethod
    public void abrirWhatsApp(PluginCall call) {
        String tel = call.getString("telefono", "");
        String texto = call.getString("texto", "");
        // The text is URL-encoded so spaces and symbols survive in the query, for example "hola
        // mundo" becomes "hola%20mundo".
        String uri = "https://wa.me/" + tel + "?text=" + Uri.encode(texto);
        String[] paquetes = { "com.whatsapp", "com.whatsapp.w4b", null };
        // The loop tries each package in order. The final null entry leaves the package unset, so
        // any app that handles the link can open it.
        for (String p : paquetes) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                if (p != null) i.setPackage(p);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Throws if the target package is not installed, which the catch turns into a try
                // with the next entry.
                getContext().startActivity(i);
                JSObject res = new JSObject();
                // An empty string tells the web side that a generic handler was used rather than a
                // WhatsApp package.
                res.put("paquete", p == null ? "" : p);
                call.resolve(res);
                return;
            } catch (Exception ignored) { /* probar siguiente */ }
        }
        call.reject("No se pudo abrir WhatsApp");
    }

    // ===== Quitar la restricción de batería =====
    // Muestra el cuadro del sistema para excluir la app de la optimización de batería.
    @PluginMethod
    public void pedirSinRestriccionBateria(PluginCall call) {
        // The dialog only exists from Android M; older versions resolve at once because no
        // restriction applies there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            abrir(i, call);
        } else {
            call.resolve();
        }
    }

    // ===== Probar la alarma =====
    @PluginMethod
    public void probarAlarma(PluginCall call) {
        try {
            java.util.HashMap<String, String> d = new java.util.HashMap<>();
            d.put("casa", call.getString("casa", ""));
            d.put("x", call.getString("x", ""));
            d.put("y", call.getString("y", ""));
            d.put("subtipo", call.getString("subtipo", "robo"));
            // Only these four fields reach the test alert; missing ones become empty strings, and
            // subtipo defaults to robo.
            AlarmaHelper.probar(getContext().getApplicationContext(), 8000L, d);
            call.resolve();
        } catch (Exception e) {
            // The failure is stored where estado reads it, so the web can still see it after the
            // rejection.
            getContext().getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE)
                    .edit().putString("ultimo_error", String.valueOf(e)).apply();
            call.reject("No se pudo iniciar la prueba: " + e);
        }
    }

    // ===== Pedir permiso de notificaciones (Android 13+) =====
    @PluginMethod
    public void pedirNotificaciones(PluginCall call) {
        // Runtime notification permission exists only from Android 13. Below that, or when it is
        // already granted, the call resolves with no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notificaciones") != com.getcapacitor.PermissionState.GRANTED) {
            // The call is held until the user answers, and then Capacitor calls
            // despuesNotificaciones by name, so that method name must match this string.
            requestPermissionForAlias("notificaciones", call, "despuesNotificaciones");
        } else {
            call.resolve();
        }
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void despuesNotificaciones(PluginCall call) {
        // Resolves whether or not the permission was granted; the caller checks estado to learn
        // the result.
        call.resolve();
    }

    // ===== Abrir pantallas de ajustes =====
    private void abrir(Intent i, PluginCall call) {
        // Adds a new-task flag so the activity can be started from the plugin context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Any launch failure, such as a settings screen this device lacks, becomes a rejection
            // instead of a crash.
            call.reject("No se pudo abrir el ajuste");
        }
    }

    @PluginMethod
    public void abrirAjusteNoMolestar(PluginCall call) {
        abrir(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), call);
    }

    @PluginMethod
    public void abrirAjustePantallaCompleta(PluginCall call) {
        // That settings screen exists only from API 34; earlier versions allow full-screen
        // intents, so the call simply resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            abrir(new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName())), call);
        } else {
            call.resolve();
        }
    }

    // Ajuste "Mostrar sobre otras apps"
    @PluginMethod
    public void abrirAjusteSuperponer(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            abrir(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName())), call);
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void abrirAjusteNotificaciones(PluginCall call) {
        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        abrir(i, call);
    }

    // ===== Obtener el token FCM =====
    @PluginMethod
    public void obtenerToken(PluginCall call) {
        // Token retrieval is asynchronous; the call stays open until the listener resolves with
        // the token or rejects on failure or a null result.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(tarea -> {
                if (tarea.isSuccessful() && tarea.getResult() != null) {
                    JSObject r = new JSObject();
                    r.put("token", tarea.getResult());
                    call.resolve(r);
                } else {
                    call.reject("No se pudo obtener el token");
                }
            });
    }

    // ===== Guardar casas (número + posición en el mapa) =====
    // La web las manda en JSON; se guardan solo si miden menos de 20000 caracteres.
    @PluginMethod
    public void guardarCasas(PluginCall call) {
        String json = call.getString("json", "");
        // Only text of 1 to 19999 characters is stored. Anything else is silently dropped, but the
        // call still resolves.
        if (json != null && json.length() > 0 && json.length() < 20000) {
            getContext().getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE)
                    .edit().putString("casas_json", json).apply();
        }
        call.resolve();
    }

    // ===== Pantalla segura (FLAG_SECURE): impide capturas de la pantalla =====
    @PluginMethod
    public void pantallaSegura(PluginCall call) {
        boolean activa = Boolean.TRUE.equals(call.getBoolean("activa", false));
        if (getActivity() == null) { call.resolve(); return; }
        // Window flags must change on the UI thread, so the call resolves only after the flag is
        // set or cleared there.
        getActivity().runOnUiThread(() -> {
            if (activa) getActivity().getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
            else getActivity().getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
            call.resolve();
        });
    }

    // ===== Abrir un archivo externo =====
    // Solo se permiten direcciones del almacenamiento propio.
    @PluginMethod
    public void abrirExterno(PluginCall call) {
        String url = call.getString("url", "");
        // Only URLs that begin with this fixed storage prefix are opened; anything else is
        // rejected before any intent is built.
        if (url != null && url.startsWith("https://almacen.example/storage/")) {
            abrir(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), call);
        } else {
            call.reject("Dirección no permitida");
        }
    }

    // ===== Silenciar y finalizar la alarma =====
    @PluginMethod
    public void detener(PluginCall call) {
        AlarmaHelper.silenciar(getContext());
        call.resolve();
    }

    @PluginMethod
    public void finalizar(PluginCall call) {
        AlarmaHelper.finalizar(getContext());
        call.resolve();
    }

    // Finaliza la alarma y cierra la app nativa entera.
    @PluginMethod
    public void cerrarApp(PluginCall call) {
        AlarmaHelper.finalizar(getContext());
        // Resolves before finishAffinity so the web side gets its answer before the activity and
        // its task are closed.
        call.resolve();
        if (getActivity() != null) getActivity().finishAffinity();
    }

    // ===== ¿La app se abrió desde una notificación de alerta? =====
    // Si es así, devuelve el id y el tipo de la alerta.
    @PluginMethod
    public void alertaDeApertura(PluginCall call) {
        JSObject r = new JSObject();
        // MainActivity calls setIntent on each new intent, so this reads the latest launch, not
        // only the first one.
        Intent i = getActivity() != null ? getActivity().getIntent() : null;
        if (i != null && i.hasExtra("alarma_id")) {
            r.put("id", i.getStringExtra("alarma_id"));
            r.put("tipo", i.getStringExtra("alarma_tipo"));
        }
        // Resolves with an empty object when the app was not opened from an alert.
        call.resolve(r);
    }
}
