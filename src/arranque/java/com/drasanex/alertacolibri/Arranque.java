package com.drasanex.alertacolibri;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import com.google.firebase.provider.FirebaseInitProvider;

/**
 * El arranque de la app en su anfitrión, Robolectric (ver README): crea MainActivity como lo hace
 * Android, con el Bridge de Capacitor y AlarmaPlugin, y muestra lo que quedó en pie.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /** MainActivity creada, iniciada y visible, abierta con {@code intent}. */
    public static ActivityController<MainActivity> abrir(Intent intent) {
        // El anfitrión no trae WebView instalado; Capacitor revisa su versión al cargar.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // Android crea los proveedores del manifiesto al arrancar la app; Robolectric no.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void arrancar() {
        MainActivity app = abrir(null).get();
        System.out.println("MainActivity: " + app.getLifecycle().getCurrentState());
        com.getcapacitor.PluginHandle plugin = app.getBridge().getPlugin("Alarma");
        System.out.println("Plugin en el Bridge: " + plugin.getId() + " -> " + plugin.getInstance().getClass().getName());
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Canal: " + c.getId() + " (" + c.getName() + ")");
        }
    }
}
