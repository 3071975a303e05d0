/*
 * Runs an alarm as a foreground service. A start intent shows the emergency notification, wakes
 * the screen, loops a siren on the alarm stream unless "mudo" is "1", and vibrates; if a "retardo"
 * delay is given, it first waits under a low-priority notification. Two main-thread timers drive
 * the phases: after TOPE_SONIDO_MS, sound and vibration stop and the notification becomes a watch
 * notice; after TOPE_VIGILANCIA_MS, everything is torn down. While the alarm runs, each unlock
 * reopens the full-screen screen, and SILENCIAR or FINALIZAR intents jump to those phases early.
 */
package com.drasanex.alertacolibri;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class SirenaService extends Service {
    public static final String ACCION_INICIAR  = "INICIAR";
    public static final String ACCION_SILENCIAR = "SILENCIAR";
    public static final String ACCION_FINALIZAR = "FINALIZAR"; // silencia y cancela vigilancia/notificación
    private static final long TOPE_SONIDO_MS   = AlarmaHelper.TOPE_MS;
    private static final long TOPE_VIGILANCIA_MS = AlarmaHelper.VIGILANCIA_MS;
    public static volatile boolean activa = false;  // solo el sonido
    public static volatile boolean enCurso = false; // sonido o vigilancia

    /**
     * Timers post to the main looper, the thread that runs onStartCommand and the other lifecycle
     * callbacks, so the fields are used without locking.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The runnables are kept as fields so removeCallbacks can cancel the exact instance that was
     * posted; a fresh method reference would not match it.
     */
    private final Runnable tope = this::silenciarSonidoYVigilar;
    private final Runnable finVigilancia = this::finalizarTodo;
    private final Runnable arrancarPrueba = this::arrancarEmergencia;

    private MediaPlayer reproductor;
    private Vibrator vibrador;
    private PowerManager.WakeLock despertador;
    private BroadcastReceiver receptor;

    /**
     * Holds a copy of the last start's extras. The notification builders and the unlock receiver
     * read it, and each non-silencing start replaces it.
     */
    private Bundle datos = new Bundle();
    /**
     * Records whether startForeground has run, so arrancarEmergencia knows a delayed-test
     * notification already holds the foreground and finalizarTodo calls stopForeground only when
     * needed.
     */
    private boolean enPrimerPlano = false;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action or extras to act on, so the service just stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String accion = intent.getAction();
        if (ACCION_FINALIZAR.equals(accion)) { finalizarTodo(); return START_NOT_STICKY; }
        if (ACCION_SILENCIAR.equals(accion)) {
            // Outside an alarm, including during a delayed test that hasn't fired yet, silencing
            // ends everything. That also cancels the pending start and notification ID_EMERG_PRUEBA.
            if (enCurso) silenciarSonidoYVigilar(); else finalizarTodo();
            return START_NOT_STICKY;
        }
        // Copia de los extras para construir/actualizar las notificaciones
        Bundle extras = intent.getExtras();
        // Copied so the service keeps its own bundle; if there are no extras, an empty one avoids
        // null checks in the builders.
        datos = extras == null ? new Bundle() : new Bundle(extras);
        // The delay is in milliseconds; a missing or zero value starts the alarm at once.
        long retardoMs = intent.getLongExtra("retardo", 0);

        if (retardoMs > 0) {
            // Arranque diferido: el usuario bloquea el teléfono y luego se lanza la alarma.
            Notification previa = new NotificationCompat.Builder(this, AlarmaHelper.CANAL_AVISOS)
                .setSmallIcon(R.drawable.ic_stat_alerta)
                .setContentTitle("Prueba de alarma")
                .setContentText("Bloquee el teléfono: sonará en unos segundos.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
            iniciarPrimerPlano(AlarmaHelper.ID_EMERG_PRUEBA, previa);
            // Clearing any pending start first means a repeated delayed request restarts the
            // countdown instead of firing twice. For example, a second request with 5000 ms fires
            // 5000 ms after it arrives.
            h.removeCallbacks(arrancarPrueba);
            h.postDelayed(arrancarPrueba, retardoMs);
        } else {
            arrancarEmergencia();
        }
        return START_NOT_STICKY;
    }

    private void iniciarPrimerPlano(int id, Notification n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(id, n);
        enPrimerPlano = true;
    }

    private void arrancarEmergencia() {
        Notification full = AlarmaHelper.construirEmergencia(this, datos);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // After a delayed test the service is already in the foreground under ID_EMERG_PRUEBA. The
        // emergency notification is posted and the foreground moves to ID_EMERG. ID_EMERG_PRUEBA is
        // only cancelled in finalizarTodo.
        if (!enPrimerPlano) {
            iniciarPrimerPlano(AlarmaHelper.ID_EMERG, full);
        } else {
            nm.notify(AlarmaHelper.ID_EMERG, full);
            // Calling startForeground again with ID_EMERG moves the foreground onto the emergency
            // notification.
            iniciarPrimerPlano(AlarmaHelper.ID_EMERG, full);
        }
        enCurso = true;
        activa = true;

        encenderPantalla();
        // Only the exact string "1" mutes; any other value or a missing key plays the siren.
        boolean mudo = "1".equals(datos.getString("mudo"));
        if (!mudo) iniciarSonido();
        iniciarVibracion(mudo); // modo mudo = vibración corta; estándar = larga

        registrarReceptor();
        // Both timers are re-armed, so a repeated start measures both deadlines from the latest
        // start.
        h.removeCallbacks(tope);
        h.postDelayed(tope, TOPE_SONIDO_MS);
        h.removeCallbacks(finVigilancia);
        h.postDelayed(finVigilancia, TOPE_VIGILANCIA_MS);
    }

    private void registrarReceptor() {
        // arrancarEmergencia can run more than once, so this guard keeps a single receiver
        // registered.
        if (receptor != null) return;
        receptor = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (!enCurso) return; // ya finalizó: no relanzar la pantalla completa
                try { startActivity(AlarmaHelper.intentPantalla(SirenaService.this, datos)); }
                catch (Exception ignore) { }
            }
        };
        // ACTION_USER_PRESENT arrives when the user unlocks the device. System broadcasts still
        // reach a receiver registered as not exported.
        ContextCompat.registerReceiver(this, receptor,
            new IntentFilter(Intent.ACTION_USER_PRESENT),
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void silenciarSonidoYVigilar() {
        silenciarSonido();
        // If no alarm is in progress, silencing ends everything instead of entering the watch
        // phase.
        if (!enCurso) { finalizarTodo(); return; }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the same ID replaces the emergency notification in place, so the service
        // stays in the foreground.
        nm.notify(AlarmaHelper.ID_EMERG, AlarmaHelper.construirVigilancia(this, datos));
    }

    private void silenciarSonido() {
        activa = false;
        h.removeCallbacks(tope);
        detenerVibracion();
        liberarReproductor();
        // The screen wake lock is released with the sound, so the watch phase does not keep the
        // screen awake.
        try { if (despertador != null && despertador.isHeld()) despertador.release(); } catch (Exception ignore) {}
    }

    private void iniciarSonido() {
        // Returns early so a second start cannot create a second looping player.
        if (reproductor != null) return;
        // Subir el volumen de alarma (usa el control deslizante "Alarma")
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Volume is raised to at least 70% of the maximum, rounded up, and is never lowered.
            // For example, a maximum of 7 gives ceil(4.9) = 5. Flag 0 shows no volume UI.
            int minimo = (int) Math.ceil(max * 0.7);
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) < minimo)
                am.setStreamVolume(AudioManager.STREAM_ALARM, minimo, 0);
        } catch (Exception ignore) {}

        try {
            reproductor = new MediaPlayer();
            reproductor.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.sirena);
            reproductor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            reproductor.setLooping(true);
            reproductor.setVolume(1f, 1f);
            reproductor.prepare();
            reproductor.start();
        } catch (Exception e) {
            // On failure the error is saved under "ultimo_error", and the player is released so
            // reproductor is null and a later start can try again.
            getSharedPreferences("alerta_colibri", MODE_PRIVATE).edit()
                .putString("ultimo_error", "sirena: " + e).apply();
            liberarReproductor();
        }
    }

    private void iniciarVibracion(boolean corta) {
        try {
            vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The first value is the initial delay. The short pattern is a single 400 ms pulse.
            // The long one alternates on and off over 3800 ms: 0+600+200+600+200+600+200+600+800.
            long[] patron = corta ? new long[]{0, 400} : new long[]{0, 600, 200, 600, 200, 600, 200, 600, 800};
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build();
            // A repeat index of -1 plays the pattern once; 0 loops it from the start until cancel.
            vibrador.vibrate(VibrationEffect.createWaveform(patron, corta ? -1 : 0), aa);
        } catch (Exception e) {
            getSharedPreferences("alerta_colibri", MODE_PRIVATE).edit()
                .putString("ultimo_error", "vibracion: " + e).apply();
        }
    }

    private void detenerVibracion() {
        try { if (vibrador != null) vibrador.cancel(); } catch (Exception ignore) {}
        vibrador = null;
    }

    private void encenderPantalla() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            int flags = PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE;
            despertador = pm.newWakeLock(flags, "alertacolibri:alarma");
            // The 15000 ms timeout releases the lock on its own even if silenciarSonido never
            // runs.
            despertador.acquire(15000);
        } catch (Exception e) {
            getSharedPreferences("alerta_colibri", MODE_PRIVATE).edit()
                .putString("ultimo_error", "pantalla: " + e).apply();
        }
    }

    private void liberarReproductor() {
        if (reproductor != null) {
            // Each step has its own try, so a failing stop still lets release run and the field be
            // cleared.
            try { if (reproductor.isPlaying()) reproductor.stop(); } catch (Exception ignore) {}
            try { reproductor.release(); } catch (Exception ignore) {}
            reproductor = null;
        }
    }

    private void quitarReceptor() {
        if (receptor != null) {
            // Unregistering an unknown receiver throws; the error is swallowed and the reference
            // cleared either way.
            try { unregisterReceiver(receptor); } catch (Exception ignore) {}
            receptor = null;
        }
    }

    private void finalizarTodo() {
        // enCurso is cleared first so the unlock receiver stops reopening the screen, and a later
        // SILENCIAR ends the service instead of entering the watch phase.
        enCurso = false;
        h.removeCallbacks(finVigilancia);
        h.removeCallbacks(arrancarPrueba);
        silenciarSonido();
        quitarReceptor();
        // stopForeground(true) removes the foreground notification. The explicit cancels below
        // also clear whichever ID is not in the foreground.
        if (enPrimerPlano) { stopForeground(true); enPrimerPlano = false; }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(AlarmaHelper.ID_EMERG);
        nm.cancel(AlarmaHelper.ID_EMERG_PRUEBA);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        activa = false;
        enCurso = false;
        // Passing null drops every pending runnable, so no timer fires after the service is
        // destroyed.
        h.removeCallbacksAndMessages(null);
        detenerVibracion();
        liberarReproductor();
        quitarReceptor();
        try { if (despertador != null && despertador.isHeld()) despertador.release(); } catch (Exception ignore) {}
        super.onDestroy();
    }
}
