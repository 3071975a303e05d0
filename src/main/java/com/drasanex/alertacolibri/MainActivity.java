package com.drasanex.alertacolibri;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hay que registrar el plugin ANTES de super.onCreate, si no la web no lo ve
        registerPlugin(AlarmaPlugin.class);
        super.onCreate(savedInstanceState);
        mostrarSobreBloqueo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the first intent, and
        // alertaDeApertura would report a stale alert.
        setIntent(intent);
        mostrarSobreBloqueo(intent);
    }

    // Si la app se abre desde una notificación de alerta, dejamos que se vea
    // por encima de la pantalla de bloqueo y encienda la pantalla.
    private void mostrarSobreBloqueo(Intent i) {
        // Only intents that carry alarma_id change the window. These flags are never cleared here,
        // so they stay on for the life of the activity.
        if (i == null || !i.hasExtra("alarma_id")) return;
        // API 27 and later use the activity methods; older versions fall back to window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Mantiene la pantalla encendida durante la alarma.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
