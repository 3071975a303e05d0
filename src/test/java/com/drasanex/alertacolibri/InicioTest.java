/*
 * Boots `MainActivity` through `Arranque.abrir` and checks that `AlarmaPlugin` is registered in
 * the Bridge and that both channels exist. Only intents carrying `alarma_id`, at launch or as a
 * new intent, make the activity show over the lock screen, turn the screen on and keep it on.
 */
package com.drasanex.alertacolibri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    private static boolean pantallaEncendida(MainActivity a) {
        // Tests the keep-screen-on bit in the window's layout flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void arrancaConPluginYCanales_yUnaAlertaMuestraSobreElBloqueo() {
        ActivityController<MainActivity> c = Arranque.abrir(null);
        MainActivity a = c.get();
        assertTrue(a.getBridge().getPlugin("Alarma").getInstance() instanceof AlarmaPlugin);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("emergencia_v2"));
        assertNotNull(nm.getNotificationChannel(AlarmaHelper.CANAL_AVISOS));

        // A new intent without an alert id leaves all three lock-screen behaviours off.
        c.newIntent(new Intent(a, MainActivity.class));
        assertFalse(shadowOf(a).getShowWhenLocked() || shadowOf(a).getTurnScreenOn() || pantallaEncendida(a));

        // Adding `alarma_id` to the next intent switches all three on for the same activity
        // instance.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("alarma_id", "a1"));
        assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn() && pantallaEncendida(a));
    }

    @Test
    public void abiertaDesdeUnaAlerta() {
        MainActivity a = Arranque.abrir(new Intent().putExtra("alarma_id", "a1")).get();
        assertTrue(shadowOf(a).getShowWhenLocked() && pantallaEncendida(a));
    }
}
