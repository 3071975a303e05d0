package com.drasanex.alertacolibri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Muestra alertas de vecinos. Las de emergencia NO se publican como notificación
 * directa: arrancan el SirenaService. Las informativas son notificaciones
 * normales en el canal de avisos.
 */
public class AlarmaHelper {

    public static final String CANAL_AVISOS = "avisos_v1";
    /**
     * ID_EMERG is also the request code of the full-screen PendingIntent; the action buttons use
     * it plus 9 and plus 10, that is 7010 and 7011.
     */
    public static final int ID_EMERG = 7001;
    public static final int ID_EMERG_PRUEBA = 7002;
    /**
     * 5 minutes is 300000 ms; VIGILANCIA_MS is 30 minutes, 1800000 ms.
     */
    public static final long TOPE_MS = 5 * 60_000L;
    public static final long VIGILANCIA_MS = 30 * 60_000L;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE);
    }

    /** ID de canal de emergencia en uso. Rotar es la palanca para recuperar un
     *  canal que quedó sin permiso de saltar "No molestar". */
    public static String canalEmergencia(Context c) {
        // Without a saved value the channel in use is "emergencia_v2".
        return prefs(c).getString("canal_emerg", "emergencia_v2");
    }

    /** Crea los canales. El de emergencia va SIN sonido (la sirena la reproduce el
     *  servicio), vibra fuerte y salta "No molestar". */
    public static void crearCanales(Context c) {
        // Notification channels exist only from API 26; earlier versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first channel id is always removed; any error from that call is ignored.
        try { nm.deleteNotificationChannel("emergencia_v1"); } catch (Exception ignorar) {}

        String canal = canalEmergencia(c);
        NotificationChannel existente = nm.getNotificationChannel(canal);
        // Un canal que no salta "No molestar" no se puede arreglar en vivo:
        // si ya hay permiso, rotamos de ID y se crea un canal nuevo, limpio.
        if (existente != null && !existente.canBypassDnd()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && nm.isNotificationPolicyAccessGranted()) {
            // canal_n starts at 2, so the first rotation creates "emergencia_v3", the next
            // "emergencia_v4".
            int n = prefs(c).getInt("canal_n", 2) + 1;
            nm.deleteNotificationChannel(canal);
            canal = "emergencia_v" + n;
            prefs(c).edit().putInt("canal_n", n).putString("canal_emerg", canal).apply();
            // Clearing this forces the new id to be created just below.
            existente = null;
        }
        // An existing channel is left as it is, so settings the user changed on it stay.
        if (existente == null) {
            NotificationChannel emerg = new NotificationChannel(
                    canal, "Emergencias",
                    NotificationManager.IMPORTANCE_HIGH);
            emerg.setDescription("Alerta de emergencia de un vecino. La sirena la reproduce el servicio de alarma.");
            // SIN sonido en el canal: el servicio de primer plano hace el ruido.
            emerg.setSound(null, null);
            emerg.enableVibration(true);
            // No initial delay, then four 600 ms pulses with 200 ms gaps: 2400 + 600 = 3000 ms in
            // all.
            emerg.setVibrationPattern(new long[]{0, 600, 200, 600, 200, 600, 200, 600});
            emerg.enableLights(true);
            emerg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            emerg.setBypassDnd(true);
            nm.createNotificationChannel(emerg);
        }

        NotificationChannel avisos = new NotificationChannel(
                CANAL_AVISOS, "Precauciones y avisos",
                NotificationManager.IMPORTANCE_DEFAULT);
        avisos.setDescription("Avisos de precaución e información de los vecinos.");
        // The notices channel is created on every call; for an existing id this changes no user
        // setting.
        nm.createNotificationChannel(avisos);
    }

    /** Datos de la alerta a mostrar en la pantalla de alarma. */
    public static Bundle datosDe(Map<String, String> d) {
        Bundle b = new Bundle();
        // Only these keys are copied; absent ones stay out of the Bundle, so the screen reads them
        // as null.
        for (String k : new String[]{"id","titulo","texto","casa","x","y","subtipo","detalle","etiqueta","ts","mudo"}) {
            String v = d.get(k);
            if (v != null) b.putString(k, v);
        }
        return b;
    }

    /** Intent de la pantalla de alarma a pantalla completa. */
    public static Intent intentPantalla(Context c, Bundle datos) {
        // With SINGLE_TOP and CLEAR_TOP a screen already on top receives onNewIntent rather than a
        // second copy.
        Intent i = new Intent(c, AlarmaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (datos != null) i.putExtras(datos);
        return i;
    }

    /** Abre MainActivity enfocada en la alerta (id + tipo). Funciona desde la
     *  sombra de notificaciones aunque la app estuviera cerrada. */
    private static PendingIntent abrirApp(Context c, String id, String tipo, int req) {
        Intent abrir = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("alarma_id", id)
                .putExtra("alarma_tipo", tipo == null ? "" : tipo);
        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent with the same request code,
        // so each notification passes its own req.
        return PendingIntent.getActivity(c, req, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Botón de acción de la notificación que le habla al servicio. */
    private static PendingIntent accionServicio(Context c, String accion, int req) {
        Intent i = new Intent(c, SirenaService.class).setAction(accion);
        return PendingIntent.getService(c, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Notificación que el SirenaService le entrega al sistema: lleva la vibración
     * del canal y la alarma a pantalla completa vía fullScreenIntent.
     */
    public static Notification construirEmergencia(Context c, Bundle d) {
        crearCanales(c);
        // Every emergency reuses request code ID_EMERG, so the latest alert's data replaces the
        // previous one.
        PendingIntent pi = PendingIntent.getActivity(c, ID_EMERG, intentPantalla(c, d),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String titulo = d.getString("titulo");
        String texto = d.getString("texto") == null ? "" : d.getString("texto");
        return new NotificationCompat.Builder(c, canalEmergencia(c))
                .setSmallIcon(R.drawable.ic_stat_alerta)
                .setContentTitle(titulo != null ? titulo : "EMERGENCIA")
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setColor(0xFFE11D2E)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setOngoing(true)
                .addAction(0, "Silenciar", accionServicio(c, SirenaService.ACCION_SILENCIAR, ID_EMERG + 9))
                .build();
    }

    /** Aviso suave cuando se cierra una emergencia. Va por el canal de avisos,
     *  nunca por el canal de emergencia. */
    public static void avisarCierre(Context c, String id, String titulo, String texto) {
        crearCanales(c);
        // The remainder lies between -5999 and 5999, so the id falls in 100..6099, clear of 7001,
        // 7002 and 7006. A hash of -12345 gives 445. Different ids can land on the same number,
        // and the later notification then replaces the earlier one.
        int notifId = Math.abs((id == null ? "x" : id).hashCode() % 6000) + 100;
        PendingIntent pi = abrirApp(c, id == null ? "" : id, "cierre", notifId);
        Notification n = new NotificationCompat.Builder(c, CANAL_AVISOS)
                .setSmallIcon(R.drawable.ic_stat_alerta)
                .setContentTitle(titulo == null ? "Emergencia terminada" : titulo)
                .setContentText(texto == null ? "" : texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto == null ? "" : texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifId, n);
    }

    /** Notificación silenciosa de una emergencia que sigue en curso tras silenciar la sirena. */
    public static Notification construirVigilancia(Context c, Bundle d) {
        crearCanales(c);
        // 7006 keeps this PendingIntent apart from the ID_EMERG one, so neither overwrites the
        // other's extras.
        PendingIntent pi = PendingIntent.getActivity(c, 7006, intentPantalla(c, d),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String casa = d.getString("casa");
        return new NotificationCompat.Builder(c, canalEmergencia(c))
                .setSmallIcon(R.drawable.ic_stat_alerta)
                .setContentTitle("Emergencia en curso" + (casa != null && !casa.isEmpty() ? " · casa " + casa : ""))
                .setContentText("Toque para ver el mapa y quién está atendiendo.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setColor(0xFFE11D2E)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setOngoing(true)
                .addAction(0, "Terminar", accionServicio(c, SirenaService.ACCION_FINALIZAR, ID_EMERG + 10))
                .build();
    }

    /**
     * Para emergencias arranca el SirenaService. Para el resto, una notificación
     * normal en el canal de avisos.
     */
    public static void mostrar(Context c, Map<String, String> d) {
        crearCanales(c);
        String tipo = d.get("tipo");
        String id = d.get("id");
        // Without an id the current time in milliseconds is used, so two such alerts normally get
        // different notification numbers.
        if (id == null) id = String.valueOf(System.currentTimeMillis());
        if ("emerg".equals(tipo)) {
            Bundle datos = datosDe(d);
            // Put after datosDe so a generated id also reaches the service.
            datos.putString("id", id);
            Intent svc = new Intent(c, SirenaService.class).setAction(SirenaService.ACCION_INICIAR).putExtras(datos);
            // The service is started in the foreground and must then call startForeground
            // promptly.
            ContextCompat.startForegroundService(c, svc);
            return;
        }
        int notifId = Math.abs(id.hashCode() % 6000) + 100;
        String titulo = d.get("titulo");
        String texto = d.get("texto");
        Notification n = new NotificationCompat.Builder(c, CANAL_AVISOS)
                .setSmallIcon(R.drawable.ic_stat_alerta)
                .setContentTitle(titulo == null ? "Alerta Colibrí" : titulo)
                .setContentText(texto == null ? "" : texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto == null ? "" : texto))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(abrirApp(c, id, tipo, notifId))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifId, n);
    }

    /**
     * Aviso de PRUEBA local, sin mandar nada al servidor.
     * {@code retardoMs} le da tiempo de BLOQUEAR la pantalla antes de que suene,
     * para validar el caso real.
     */
    public static void probar(Context c, long retardoMs, Map<String, String> d) {
        Bundle b = datosDe(d);
        // The fixed id is what alertaCerrada and the per-alert counts match on during a test.
        b.putString("id", "prueba-local");
        b.putString("titulo", "EMERGENCIA EN LA CASA " + (d.get("casa") == null ? "" : d.get("casa")));
        b.putString("texto", "Esto es una prueba de su teléfono. No es una emergencia real.");
        b.putString("ts", String.valueOf(System.currentTimeMillis()));
        // "otra" matches none of the screen's types, so the test shows the generic icon in red.
        if (b.getString("subtipo") == null) b.putString("subtipo", "otra");
        Intent i = new Intent(c, SirenaService.class).setAction(SirenaService.ACCION_INICIAR)
                .putExtras(b).putExtra("retardo", retardoMs);
        ContextCompat.startForegroundService(c, i);
    }

    /** Silencia la sirena en curso. */
    public static void silenciar(Context c) {
        c.startService(new Intent(c, SirenaService.class).setAction(SirenaService.ACCION_SILENCIAR));
    }

    /** Cierra la emergencia por completo. */
    public static void finalizar(Context c) {
        c.startService(new Intent(c, SirenaService.class).setAction(SirenaService.ACCION_FINALIZAR));
    }
}
