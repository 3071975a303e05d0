// Stand-in del cliente de Firebase Cloud Messaging (ver README): el cliente real solo funciona con
// Google Play services y los servidores de Google, que aquí no hay. Solo lo que la app usa.
package com.google.firebase.messaging;

import java.util.Map;

/** Un mensaje de datos recibido: sus pares clave/valor. */
public class RemoteMessage {
    private final Map<String, String> datos;

    public RemoteMessage(Map<String, String> datos) {
        this.datos = datos;
    }

    public Map<String, String> getData() {
        return datos;
    }
}
