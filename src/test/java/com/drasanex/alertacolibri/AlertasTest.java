/*
 * Robolectric tests for the alarm path. Each push message is delivered to whichever service the
 * manifest declares for the messaging event. `SirenaService` is then started from the intent that
 * handler queued, so `entregar` must come before `sirena()`. Tests check foreground notifications,
 * the captured `MediaPlayer`, vibration, wake lock and the `alerta_colibri` preferences.
 * `AlarmaActivity` screens are opened from `AlarmaHelper.intentPantalla` and searched by visible
 * text, and channel renewal and `MapaView` drawing are exercised directly. The static
 * `SirenaService.activa` and `enCurso` flags are shared with the code under test and are reset
 * after each test.
 */
package com.drasanex.alertacolibri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.time.Duration;
import java.util.Date;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

/**
 * Robolectric supplies the application, looper, shadows and the resource APK that the build writes
 * into its test configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertasTest {
    private Application app;
    private NotificationManager nm;
    private SharedPreferences sp;
    /**
     * Holds the last `MediaPlayer` the code created, through the listener below. It stays null
     * when nothing is played, which the silent-emergency test relies on.
     */
    private MediaPlayer reproductor;

    @Before public void preparar() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // This is the preferences file the code under test writes. Tests read and seed keys such
        // as `ultimo_error`, `ultima_llegada`, `camino_<id>` and `casas_json` in it.
        sp = app.getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE);
        // El aparato reproduce cualquier audio que se le dé.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Overwritten on every creation, so after several players only the newest is inspected.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> reproductor = mp);
    }

    /**
     * The flags are static and outlive a test, so one that ends with the siren active would
     * otherwise leak into the next.
     */
    @After public void limpiar() { SirenaService.activa = false; SirenaService.enCurso = false; }

    /** Entrega un mensaje de datos como el servicio de push: al servicio que declara el manifiesto. */
    private void entregar(String... pares) throws Exception {
        // The handler is resolved through the package manager rather than named. A change to the
        // manifest's service declaration is therefore exercised here too.
        Intent i = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(app.getPackageName());
        String clase = app.getPackageManager().resolveService(i, 0).serviceInfo.name;
        // Arguments are read as key/value pairs. An odd count makes `pares[k + 1]` throw
        // `ArrayIndexOutOfBoundsException`.
        for (int k = 0; k < pares.length; k += 2) i.putExtra(pares[k], pares[k + 1]);
        // `create()` then `startCommand(0, 1)` runs `onCreate` and `onStartCommand` with flags 0
        // and start id 1 on the intent carrying the extras.
        Robolectric.buildService(Class.forName(clase).asSubclass(android.app.Service.class), i).create().startCommand(0, 1);
    }

    private ServiceController<SirenaService> sirena() {
        // `getNextStartedService` removes the intent from Robolectric's queue. Each call therefore
        // consumes the next service start the code requested, and it is null if none was
        // requested.
        Intent i = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(SirenaService.class, i).create().startCommand(0, 1);
    }

    /**
     * Advances the main looper's clock by `d` and runs every task that falls due, which is how the
     * 5- and 25-minute timers below are reached without waiting.
     */
    private static void esperar(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    private AlarmaActivity pantalla(String... pares) {
        Bundle b = new Bundle();
        for (int k = 0; k < pares.length; k += 2) b.putString(pares[k], pares[k + 1]);
        // Uses the same intent the app builds for the alarm screen, so the extras arrive exactly
        // as in production.
        return Robolectric.buildActivity(AlarmaActivity.class, AlarmaHelper.intentPantalla(app, b)).setup().get();
    }

    /** La vista visible de la pantalla cuyo texto es {@code texto}, o null. */
    private static TextView vista(View v, String texto) {
        // Both `INVISIBLE` and `GONE` subtrees are skipped, so hiding a button counts as no longer
        // shown.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The whole text must match, so a label containing the search string is not found.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            // Depth-first in child order; the first match wins.
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                TextView t = vista(((ViewGroup) v).getChildAt(k), texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static boolean muestra(Activity a, String texto) {
        // Runs pending main-thread work first, so refreshes the screen posted after a broadcast or
        // message are applied before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return vista(a.getWindow().getDecorView(), texto) != null;
    }

    /**
     * Consumes the next queued service start; it throws `NullPointerException` if the code started
     * none.
     */
    private String accionIniciada() { return shadowOf(app).getNextStartedService().getAction(); }

    @Test public void emergencia_sirenaVibracionVigilanciaYFin() throws Exception {
        // An emergency carrying its id, title, house and map coordinates. These should reappear as
        // extras on the full-screen intent.
        entregar("tipo", "emerg", "id", "e1", "titulo", "Robo", "casa", "12", "x", "40", "y", "60");
        ServiceController<SirenaService> s = sirena();
        ShadowService sombra = shadowOf(s.get());
        Notification n = sombra.getLastForegroundNotification();
        assertEquals(AlarmaHelper.ID_EMERG, sombra.getLastForegroundNotificationId());
        assertEquals("emergencia_v2", n.getChannelId());
        assertEquals("Silenciar", n.actions[0].title.toString());
        Intent alarma = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmaActivity.class.getName(), alarma.getComponent().getClassName());
        assertEquals("e1", alarma.getStringExtra("id"));
        assertEquals("12", alarma.getStringExtra("casa"));
        // A handled message leaves `ultimo_error` empty, not absent: the default `?` would show
        // through otherwise.
        assertEquals("", sp.getString("ultimo_error", "?"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reproductor).getState());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(reproductor).getAudioAttributes().getUsage());
        Vibrator vib = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vib).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(SirenaService.activa && SirenaService.enCurso);

        // While the emergency is in course, unlocking the device reopens the alarm screen.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // After 5 minutes the siren stops sounding and vibrating (`activa` false), but the
        // emergency stays in course. The notification is replaced under the same id by one whose
        // first action is "Terminar".
        esperar(Duration.ofMinutes(5));
        assertFalse(SirenaService.activa);
        assertTrue(SirenaService.enCurso);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reproductor).getState());
        assertFalse(shadowOf(vib).isVibrating());
        Notification vigilancia = shadowOf(nm).getNotification(AlarmaHelper.ID_EMERG);
        assertEquals("Terminar", vigilancia.actions[0].title.toString());

        // 25 more minutes, 30 in total, end the emergency. The service stops itself and removes
        // its notification, and unlocking no longer opens the screen.
        esperar(Duration.ofMinutes(25));
        assertFalse(SirenaService.enCurso);
        assertTrue(sombra.isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(AlarmaHelper.ID_EMERG));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void emergenciaMuda_vibraCortoSinSonido() throws Exception {
        // `mudo` set to "1" suppresses the player entirely. The vibration pattern {0, 400} means
        // no delay, then 400 ms of vibration.
        entregar("tipo", "emerg", "id", "e2", "mudo", "1");
        sirena();
        assertNull(reproductor);
        assertArrayEquals(new long[]{0, 400}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertTrue(SirenaService.activa);
    }

    @Test public void pruebaConRetardo_avisaYLuegoSuena() {
        // An 8000 ms delay first shows the test notification under `ID_EMERG_PRUEBA` with the
        // siren off. Once the delay elapses, the siren turns on and the foreground notification
        // switches to `ID_EMERG`.
        AlarmaHelper.probar(app, 8000, new java.util.HashMap<>(java.util.Map.of("casa", "3")));
        ShadowService sombra = shadowOf(sirena().get());
        assertEquals(AlarmaHelper.ID_EMERG_PRUEBA, sombra.getLastForegroundNotificationId());
        assertEquals("Prueba de alarma", sombra.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(SirenaService.activa);
        esperar(Duration.ofSeconds(8));
        assertTrue(SirenaService.activa);
        assertEquals(AlarmaHelper.ID_EMERG, sombra.getLastForegroundNotificationId());
    }

    @Test public void otroMensaje_avisoQueAbreLaApp() throws Exception {
        // A type other than emergency becomes a plain notice on the notices channel. The second
        // message has no type or title and still posts one, titled with the app name.
        entregar("tipo", "precaucion", "id", "p1", "titulo", "Perro suelto", "texto", "Cuidado");
        entregar("id", "p2");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(AlarmaHelper.CANAL_AVISOS, n.getChannelId());
        assertEquals("Perro suelto", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cuidado", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice opens `MainActivity` with the alert's id and type as `alarma_id` and
        // `alarma_tipo`.
        Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertEquals("p1", abrir.getStringExtra("alarma_id"));
        assertEquals("precaucion", abrir.getStringExtra("alarma_tipo"));
        assertEquals("Alerta Colibrí", shadowOf(nm).getAllNotifications().get(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void mensajeVacio_soloAnotaLaLlegada() throws Exception {
        // The stale error is seeded so the test can show an empty message still clears it.
        sp.edit().putString("ultimo_error", "viejo").apply();
        entregar();
        // Exactly two keys afterwards: the arrival time is recorded and the error cleared, and
        // nothing else is written, shown or started.
        assertEquals(Set.of("ultima_llegada", "ultimo_error"), sp.getAll().keySet());
        assertEquals("", sp.getString("ultimo_error", null));
        assertTrue(sp.getLong("ultima_llegada", 0) > 0);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void atencion_guardaYRefrescaLaPantalla() throws Exception {
        // The screen is opened first so the test sees it refresh live when the attention message
        // for the same id arrives.
        AlarmaActivity a = pantalla("id", "e5");
        assertTrue(muestra(a, "Todavía nadie ha respondido."));
        entregar("tipo", "atencion", "id", "e5", "camino", "2", "c911", "1");
        assertEquals(2, sp.getInt("camino_e5", -1));
        // Counts are stored per alert id and worded in singular or plural: 2 on the way, 1 who
        // called 911.
        assertTrue(muestra(a, "2 vecinos van en camino · 1 vecino ya llamó al 911"));
        // A non-numeric `camino` and a missing `c911` are both stored as 0. With both at zero, the
        // screen falls back to "nobody has responded".
        entregar("tipo", "atencion", "id", "e5", "camino", "muchos");
        assertEquals(0, sp.getInt("c911_e5", -1));
        assertTrue(muestra(a, "Todavía nadie ha respondido."));
    }

    @Test public void cierre_terminaAvisaYApagaLaPantalla() throws Exception {
        AlarmaActivity a = pantalla("id", "e6");
        // A close message for a different id must leave this screen untouched.
        entregar("tipo", "cierre", "id", "otra", "texto", "Todo bien");
        assertFalse(muestra(a, "Emergencia terminada"));
        // Clears queued starts and notifications so the checks below see only what the matching
        // close produced.
        shadowOf(app).clearStartedServices();
        nm.cancelAll();
        entregar("tipo", "cierre", "id", "e6", "texto", "Todo bien");
        // The close for the shown id starts `FINALIZAR` on the siren service, posts an "Emergencia
        // terminada" notice and shows the title and text on the screen.
        assertEquals("FINALIZAR", accionIniciada());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(AlarmaHelper.CANAL_AVISOS, n.getChannelId());
        assertEquals("Emergencia terminada", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(muestra(a, "Emergencia terminada") && muestra(a, "Todo bien"));
    }

    @Test public void pantalla_muestraLaAlertaYSusBotones() {
        // Two houses are stored so the map has data to draw; house 12 at (40, 60) matches the
        // alert.
        sp.edit().putString("casas_json", "[{\"n\":11,\"x\":38,\"y\":58},{\"n\":12,\"x\":40,\"y\":60}]").apply();
        // With the siren active and in course, the screen shows the silence button.
        SirenaService.activa = SirenaService.enCurso = true;
        long ts = 1765000059000L;
        AlarmaActivity a = pantalla("id", "e7", "titulo", "Emergencia en la casa 12", "texto", "Ayuda",
                "subtipo", "medica", "detalle", "infarto", "casa", "12", "x", "40", "y", "60", "ts", String.valueOf(ts));
        // The title is shown upper-cased. The `medica` subtype becomes the "EMERGENCIA MÉDICA"
        // label.
        assertTrue(muestra(a, "EMERGENCIA EN LA CASA 12") && muestra(a, "Ayuda") && muestra(a, "EMERGENCIA MÉDICA"));
        // The time line is formatted from the `ts` extra with the device's time format.
        assertTrue(muestra(a, "Emergencia en curso · " + DateFormat.getTimeFormat(a).format(new Date(ts))));
        // The detail `infarto` selects its own icon, placed as the first child of the label's row.
        ImageView icono = (ImageView) ((ViewGroup) vista(a.getWindow().getDecorView(), "EMERGENCIA MÉDICA").getParent()).getChildAt(0);
        assertEquals(R.drawable.ic_det_infarto, shadowOf(icono.getDrawable()).getCreatedFromResId());
        TextView silenciar = vista(a.getWindow().getDecorView(), "SILENCIAR ALARMA");
        assertEquals(0xFF0D47A1, silenciar.getCurrentTextColor());
        // The map is read as the fifth child of the silence button's parent. A layout change that
        // moves it breaks this cast. Drawing must not throw.
        MapaView mapa = (MapaView) ((ViewGroup) silenciar.getParent()).getChildAt(4);
        mapa.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));

        // The 911 button opens the dialer with the number filled in rather than placing the call.
        vista(a.getWindow().getDecorView(), "Llamar al 911").performClick();
        Intent marcar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("tel:911", marcar.getDataString());

        // Silencing sends `SILENCIAR` and swaps the button for the "silenced, still in course"
        // message.
        silenciar.performClick();
        assertEquals("SILENCIAR", accionIniciada());
        assertTrue(muestra(a, "Alarma silenciada. La emergencia sigue en curso."));
        assertFalse(muestra(a, "SILENCIAR ALARMA"));

        // Responding finalizes the siren, opens `MainActivity` with the alert id and type `emerg`,
        // and closes the screen. `emerg` is expected although no `tipo` extra was passed.
        vista(a.getWindow().getDecorView(), "Abrir la app y responder").performClick();
        assertEquals("FINALIZAR", accionIniciada());
        Intent app2 = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app2.getComponent().getClassName());
        assertEquals("e7", app2.getStringExtra("alarma_id"));
        assertEquals("emerg", app2.getStringExtra("alarma_tipo"));
        assertTrue(a.isFinishing());
    }

    @Test public void pantalla_etiquetaSalirYVigilante() {
        SirenaService.activa = SirenaService.enCurso = true;
        // An `etiqueta` extra replaces the label text, and subtype `incendio` picks its type icon.
        AlarmaActivity a = pantalla("id", "e8", "subtipo", "incendio", "etiqueta", "Fuego en el baldío");
        ImageView icono = (ImageView) ((ViewGroup) vista(a.getWindow().getDecorView(), "Fuego en el baldío").getParent()).getChildAt(0);
        assertEquals(R.drawable.ic_tipo_incendio, shadowOf(icono.getDrawable()).getCreatedFromResId());
        // The flag is cleared behind the screen's back. Within 1.5 s the screen notices on its own
        // and switches to the silenced message.
        SirenaService.activa = false;
        esperar(Duration.ofMillis(1500));
        assertTrue(muestra(a, "Alarma silenciada. La emergencia sigue en curso."));
        // "Salir" finalizes the siren and closes the screen.
        vista(a.getWindow().getDecorView(), "Salir").performClick();
        assertEquals("FINALIZAR", accionIniciada());
        assertTrue(a.isFinishing());
    }

    @Test public void mapa_dibujaConYSinCasas() {
        MapaView m = new MapaView(app);
        Canvas c = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
        // Laid out so the view has a 480×400 size before drawing.
        m.layout(0, 0, 480, 400);
        m.draw(c);
        // Houses at the grid corners (0, 0) and (99, 99), then an alert on house 1 at (0, 0). Next
        // comes an alert for house 7, absent from the list, at (-1, -1). The test passes only if
        // none of the draws throws.
        m.ponerCasas("[{\"n\":1,\"x\":0,\"y\":0},{\"n\":2,\"x\":99,\"y\":99}]");
        m.ponerAlerta(1, 0, 0);
        m.draw(c);
        m.ponerAlerta(7, -1, -1);
        m.draw(c);
    }

    @Test public void canales_seRenuevanSiPerdieronNoMolestar() {
        // Seeds an obsolete v1 channel and a v2 created without Do Not Disturb access.
        nm.createNotificationChannel(new NotificationChannel("emergencia_v1", "viejo", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("emergencia_v2", "sin permiso", NotificationManager.IMPORTANCE_HIGH));
        // Without policy access, v1 is deleted and v2 is kept and reported as the emergency
        // channel; the notices channel is created.
        AlarmaHelper.crearCanales(app);
        assertNull(nm.getNotificationChannel("emergencia_v1"));
        assertEquals("emergencia_v2", AlarmaHelper.canalEmergencia(app));
        assertNotNull(nm.getNotificationChannel(AlarmaHelper.CANAL_AVISOS));

        // Once access is granted, the next call creates v3 with DND bypass and deletes v2. A
        // further call keeps v3, so repeated calls don't bump the version.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        AlarmaHelper.crearCanales(app);
        assertEquals("emergencia_v3", AlarmaHelper.canalEmergencia(app));
        assertNull(nm.getNotificationChannel("emergencia_v2"));
        assertTrue(nm.getNotificationChannel("emergencia_v3").canBypassDnd());
        AlarmaHelper.crearCanales(app);
        assertEquals("emergencia_v3", AlarmaHelper.canalEmergencia(app));
    }
}
