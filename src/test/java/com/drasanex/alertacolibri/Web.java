package com.drasanex.alertacolibri;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Llama al plugin como la página web: un mensaje al puente de Capacitor; lee lo que vuelve a la web. */
final class Web {
    private static int llamadas;
    private static String ultima;

    /** La respuesta que recibió la web (success, data, error), o null si aún no hay. */
    static JSONObject llamar(MainActivity a, String metodo, String opciones) throws Exception {
        WebView w = a.getBridge().getWebView();
        String id = ultima = "c" + (++llamadas);
        ((MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Alarma\",\"methodName\":\""
                + metodo + "\",\"options\":" + opciones + "}");
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
        }
        return respuesta(a);
    }

    /** La respuesta a la última llamada, o null si aún no hay. */
    static JSONObject respuesta(MainActivity a) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        return ultima.equals(r.getString("callbackId")) ? r : null;
    }
}
