// Stand-in del cliente de Firebase Cloud Messaging (ver README): el cliente real solo funciona con
// Google Play services y los servidores de Google, que aquí no hay. Solo lo que la app usa.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;

/** Arranca con la app (lo declara el manifiesto) y le da su contexto al cliente de mensajería. */
public class FirebaseInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        FirebaseMessaging.contexto = getContext().getApplicationContext();
        return false;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
