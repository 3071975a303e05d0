/*
 * Calls the `Alarma` plugin methods through `Web.llamar` on a freshly started `MainActivity`. Each
 * reply is read as JSON with `success`, `data` and `error.message`. A null reply means the call is
 * still pending and is later read with `Web.respuesta`. Effects are checked through Robolectric
 * shadows (started activities and services, window flags, permissions) and the `alerta_colibri`
 * preferences.
 */
package com.drasanex.alertacolibri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private ActivityController<MainActivity> control;
    private MainActivity a;
    private Application app;
    private SharedPreferences sp;

    /**
     * Each test gets a new activity and Bridge from `Arranque.abrir`, so plugin state starts
     * fresh.
     */
    @Before public void abrir() {
        control = Arranque.abrir(null);
        a = control.get();
        app = a.getApplication();
        sp = app.getSharedPreferences("alerta_colibri", Context.MODE_PRIVATE);
    }

    @After public void limpiar() { SirenaService.activa = false; SirenaService.enCurso = false; }

    /**
     * The failure message includes the method and the whole reply. The returned `data` can be null
     * when the reply has none.
     */
    private JSONObject ok(String metodo, String opciones) throws Exception {
        JSONObject r = Web.llamar(a, metodo, opciones);
        assertTrue(metodo + ": " + r, r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /**
     * Returns the rejection text the plugin sent.
     */
    private String rechazo(String metodo, String opciones) throws Exception {
        JSONObject r = Web.llamar(a, metodo, opciones);
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    @Test public void estado() throws Exception {
        sp.edit().putLong("ultima_llegada", 1234L).putString("ultimo_error", "falló").apply();
        // The call reports `enCurso` true while `sirenaActiva` stays false, so the two flags are
        // read independently.
        SirenaService.enCurso = true;
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        JSONObject e = ok("estado", "{}");
        assertTrue(e.getBoolean("notificaciones") && e.getBoolean("noMolestar") && e.getBoolean("bateria")
                && e.getBoolean("superponer") && e.getBoolean("enCurso") && e.has("pantallaCompleta"));
        assertFalse(e.getBoolean("sirenaActiva"));
        assertEquals(35, e.getInt("version"));
        assertEquals(1234L, e.getLong("ultimaLlegada"));
        assertEquals("falló", e.getString("ultimoError"));

        // Disabling notifications and revoking policy access flips both reported flags to false.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        e = ok("estado", "{}");
        assertFalse(e.getBoolean("notificaciones") || e.getBoolean("noMolestar"));
    }

    @Test public void pedirNotificaciones_esperaLaRespuestaDelPermiso() throws Exception {
        // A null reply means the call is held until the permission result arrives.
        assertNull(Web.llamar(a, "pedirNotificaciones", "{}"));
        var pedido = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, pedido.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivering the result through the activity resolves the held call with success.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Web.respuesta(a).getBoolean("success"));
        // Ya concedido: responde de inmediato.
        ok("pedirNotificaciones", "{}");
    }

    @Test public void ajustes_abrenSuPantallaORechazan() throws Exception {
        String paquete = "package:" + app.getPackageName();
        String[][] casos = {
            {"pedirSinRestriccionBateria", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, paquete},
            {"abrirAjusteNoMolestar", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, null},
            {"abrirAjustePantallaCompleta", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, paquete},
            {"abrirAjusteSuperponer", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, paquete},
            {"abrirAjusteNotificaciones", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null}};
        for (String[] c : casos) {
            ok(c[0], "{}");
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(c[1], i.getAction());
            assertEquals(c[2], i.getDataString());
        }
        // With activity checking on, intents that resolve to no activity fail. Every settings
        // method must then reject with the same message.
        shadowOf(app).checkActivities(true);
        for (String[] c : casos) assertEquals("No se pudo abrir el ajuste", rechazo(c[0], "{}"));
    }

    @Test public void abrirWhatsApp_enOrden() throws Exception {
        shadowOf(app).checkActivities(true);
        String op = "{\"telefono\":\"5215512345678\",\"texto\":\"Hola vecino & co\"}";
        // With nothing able to handle the link, the call rejects.
        assertEquals("No se pudo abrir WhatsApp", rechazo("abrirWhatsApp", op));
        // The text is URL-encoded: spaces become %20 and & becomes %26.
        Uri uri = Uri.parse("https://wa.me/5215512345678?text=Hola%20vecino%20%26%20co");
        // Handlers are added cumulatively: a browser with no package, then `com.whatsapp.w4b`,
        // then `com.whatsapp`. The reported package shows `com.whatsapp` is preferred over w4b,
        // and either over the plain link, which reports "".
        for (String p : new String[]{null, "com.whatsapp.w4b", "com.whatsapp"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new android.content.pm.ActivityInfo();
            ri.activityInfo.packageName = p == null ? "com.navegador" : p;
            ri.activityInfo.name = "Ver";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, uri).setPackage(p), ri);
            assertEquals(p == null ? "" : p, ok("abrirWhatsApp", op).getString("paquete"));
        }
    }

    @Test public void probarAlarma_arrancaLaSirenaConRetardo() throws Exception {
        // The test alarm starts the siren service with `INICIAR` and an 8000 ms delay. It passes
        // casa, x and y through and sets subtype `robo`.
        ok("probarAlarma", "{\"casa\":\"12\",\"x\":\"40\",\"y\":\"60\"}");
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(SirenaService.class.getName(), i.getComponent().getClassName());
        assertEquals("INICIAR", i.getAction());
        assertEquals(8000L, i.getLongExtra("retardo", 0));
        assertEquals("12", i.getStringExtra("casa"));
        assertEquals("40", i.getStringExtra("x"));
        assertEquals("60", i.getStringExtra("y"));
        assertEquals("robo", i.getStringExtra("subtipo"));
    }

    @Test public void obtenerToken_elMismoYGuardadoPorElServicio() throws Exception {
        String token = ok("obtenerToken", "{}").getString("token");
        // The first call queues a service start. Delivering it to `AlertaMessagingService` stores
        // the token and marks it as new. A second call returns the same token and starts nothing.
        Intent nuevo = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AlertaMessagingService.class, nuevo).create().startCommand(0, 1);
        assertEquals(token, sp.getString("fcm_token", null));
        assertTrue(sp.getBoolean("token_nuevo", false));
        assertEquals(token, ok("obtenerToken", "{}").getString("token"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void guardarCasas_soloTextosValidos() throws Exception {
        ok("guardarCasas", "{\"json\":\"[{\\\"n\\\":1,\\\"x\\\":10,\\\"y\\\":20}]\"}");
        String guardado = sp.getString("casas_json", null);
        assertEquals("[{\"n\":1,\"x\":10,\"y\":20}]", guardado);
        // An empty string and a 20,000-character non-JSON string are both accepted as calls but
        // leave the stored houses unchanged.
        ok("guardarCasas", "{\"json\":\"\"}");
        ok("guardarCasas", "{\"json\":\"" + "x".repeat(20000) + "\"}");
        assertEquals(guardado, sp.getString("casas_json", null));
    }

    @Test public void pantallaSegura() throws Exception {
        ok("pantallaSegura", "{\"activa\":true}");
        // `FLAG_SECURE` is set and cleared on the activity window according to `activa`.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        ok("pantallaSegura", "{\"activa\":false}");
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test public void abrirExterno_soloDelAlmacenamientoPropio() throws Exception {
        String url = "https://almacen.example/storage/foto.jpg";
        // A URL on the app's storage host is opened; another host is rejected and nothing is
        // started.
        ok("abrirExterno", "{\"url\":\"" + url + "\"}");
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("Dirección no permitida", rechazo("abrirExterno", "{\"url\":\"https://otro.example/storage/x\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void detenerFinalizarYCerrar() throws Exception {
        ok("detener", "{}");
        assertEquals("SILENCIAR", shadowOf(app).getNextStartedService().getAction());
        ok("finalizar", "{}");
        assertEquals("FINALIZAR", shadowOf(app).getNextStartedService().getAction());
        // `cerrarApp` also finalizes the siren before finishing the activity.
        ok("cerrarApp", "{}");
        assertEquals("FINALIZAR", shadowOf(app).getNextStartedService().getAction());
        assertTrue(a.isFinishing());
    }

    @Test public void alertaDeApertura() throws Exception {
        // Without an alert intent the data object is empty.
        assertEquals(0, ok("alertaDeApertura", "{}").length());
        // After a new intent with alert extras, the call returns that alert's id and type.
        control.newIntent(new Intent(a, MainActivity.class).putExtra("alarma_id", "a7").putExtra("alarma_tipo", "emerg"));
        JSONObject r = ok("alertaDeApertura", "{}");
        assertEquals("a7", r.getString("id"));
        assertEquals("emerg", r.getString("tipo"));
    }
}
