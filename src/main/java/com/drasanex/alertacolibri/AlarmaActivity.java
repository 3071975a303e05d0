package com.drasanex.alertacolibri;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Pantalla de emergencia que se muestra POR ENCIMA de todo (incluida la
 * pantalla bloqueada) cuando llega una alerta de sirena.
 *
 * Importante: la pantalla se enciende y se muestra, pero NO reproduce sonido.
 * El sonido lo reproduce SOLO el SirenaService. Si la sirena se silencia desde
 * otro lado, esta pantalla lo detecta y pasa sola al estado silenciado.
 * Esta pantalla solo da VISIBILIDAD y BOTONES.
 */
public class AlarmaActivity extends Activity {

    private static final int ROJO = 0xFFB00014;    // rojo del pulso
    private static final int OSCURO = 0xFF3A0008;  // pulso oscuro

    private LinearLayout raiz;
    private TextView titulo, subtitulo, texto, atencion, estado;
    private TextView etiqueta;
    private ImageView icono;
    private MapaView mapa;
    private Button btnSilenciar, btnApp, btnSalir, btn911;
    private final Handler h = new Handler(Looper.getMainLooper());
    private ValueAnimator parpadeo;
    private String idAlerta = "";
    private boolean silenciada = false;
    // colores actuales del parpadeo (cambian según el tipo de emergencia)
    private int colA = ROJO;
    private int colB = OSCURO;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Static weak reference lets alertaCerrada and refrescarAtencion reach the live screen
        // without keeping it alive; onDestroy clears it only if it still points here.
        actual = new WeakReference<>(this);
        // From API 27 the activity methods replace the window flags used on older versions; both
        // make it show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The screen stays on while the alarm blinks; quedarSilenciada and mostrarCierre clear
        // this flag so it can turn off again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        armarPantalla();
        aplicar(getIntent());
        // The watcher's first check runs 1.5 s after creation, then every second until onDestroy
        // removes it.
        h.postDelayed(vigilante, 1500);
    }

    /**
     * Launches use SINGLE_TOP and CLEAR_TOP, so a new alert reuses this screen; setIntent keeps
     * getIntent in step with the alert being shown.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); aplicar(i); }

    // ---- diseño ----
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Height is in dp and every button gets a 12 dp top margin, so the stacked buttons keep the
     * same gap.
     */
    private Button boton(String t, int fondo, int color, int alturaDp, int sp) {
        Button btn = new Button(this);
        btn.setText(t); btn.setAllCaps(false);
        btn.setTextColor(color); btn.setTextSize(sp);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fondo); bg.setCornerRadius(dp(14));
        btn.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(alturaDp));
        lp.topMargin = dp(12); btn.setLayoutParams(lp);
        return btn;
    }

    private TextView linea(float sp, boolean negrita, int topDp) {
        TextView v = new TextView(this);
        v.setTextColor(Color.WHITE); v.setTextSize(sp);
        v.setGravity(Gravity.CENTER);
        if (negrita) v.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp); v.setLayoutParams(lp);
        return v;
    }

    private void armarPantalla() {
        ScrollView sv = new ScrollView(this);
        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER_HORIZONTAL);
        raiz.setPadding(dp(16), dp(36), dp(16), dp(24));
        raiz.setBackgroundColor(ROJO);

        titulo = linea(22, true, 0);
        titulo.setMaxLines(1); // una sola linea para que quepa de un tiron
        // achica el texto solo hasta "verse completo": evita mostrar el titulo cortado
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            titulo.setAutoSizeTextTypeUniformWithConfiguration(
                    13, 24, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        subtitulo = linea(16, false, 4);

        // Icono + etiqueta del tipo
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpFila = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpFila.topMargin = dp(10);
        fila.setLayoutParams(lpFila);
        // The icon and label are centred in both directions.
        fila.setGravity(Gravity.CENTER);
        icono = new ImageView(this);
        icono.setLayoutParams(new LinearLayout.LayoutParams(dp(72), dp(72)));
        etiqueta = new TextView(this);
        etiqueta.setTextColor(Color.WHITE);
        etiqueta.setTextSize(22);
        etiqueta.setTypeface(Typeface.DEFAULT_BOLD);
        etiqueta.setPadding(dp(12), 0, 0, 0);
        fila.addView(icono); fila.addView(etiqueta);
        texto = linea(17, false, 6);
        estado = linea(16, true, 8); estado.setVisibility(View.GONE);

        mapa = new MapaView(this);
        LinearLayout.LayoutParams lpMapa = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMapa.topMargin = dp(12);
        mapa.setLayoutParams(lpMapa);
        atencion = linea(17, true, 12);
        // tarjeta suave detras del estado de atencion para que resalte sobre rojo/oscuro
        GradientDrawable fonAtencion = new GradientDrawable();
        fonAtencion.setColor(0x66000000);
        fonAtencion.setCornerRadius(dp(10));
        atencion.setBackground(fonAtencion);
        atencion.setPadding(dp(10), dp(10), dp(10), dp(10));

        // SILENCIAR: grande, protagonista.
        btnSilenciar = boton("SILENCIAR ALARMA", Color.WHITE, ROJO, 84, 24);
        // 911: prominente (llamada real de emergencia).
        btn911 = boton("Llamar al 911", Color.BLACK, Color.WHITE, 60, 18);
        // APP: respaldo secundario.
        btnApp = boton("Abrir la app y responder", 0x33FFFFFF, Color.WHITE, 54, 16);
        btnSalir = boton("Salir", 0x22FFFFFF, Color.WHITE, 48, 15);

        btnSilenciar.setOnClickListener(v -> silenciar());
        btnApp.setOnClickListener(v -> abrirApp());
        btn911.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:911"))));
        btnSalir.setOnClickListener(v -> salir());
        mapa.setOnClickListener(v -> abrirApp());

        raiz.addView(titulo); raiz.addView(subtitulo); raiz.addView(fila); raiz.addView(texto); raiz.addView(mapa);
        raiz.addView(btnSilenciar); raiz.addView(estado); raiz.addView(atencion);
        raiz.addView(btn911); raiz.addView(btnApp); raiz.addView(btnSalir);
        // With setFillViewport the root fills the screen even when the content is short, so the
        // blinking colour covers everything.
        sv.addView(raiz, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.setFillViewport(true);
        setContentView(sv);

        // pinta de inmediato el mapa de las casas guardado (si ya lo hay)
        String guardadas = getSharedPreferences("alerta_colibri", MODE_PRIVATE).getString("casas_json", "");
        // The houses map is drawn from saved data before any alert data arrives; with nothing
        // saved the map starts empty.
        if (!guardadas.isEmpty()) mapa.ponerCasas(guardadas);
        mapa.iniciar();
        // The blink starts in red here; aplicar may cancel it and start it again with other
        // colours.
        iniciarParpadeo();
    }

    /**
     * Any failure, including a null string, yields def, so a missing extra never throws.
     */
    private static float num(String s, float def) {
        try { return Float.parseFloat(s); } catch (Exception e) { return def; }
    }

    private void aplicar(Intent i) {
        // An absent id becomes "", which is still used as the key suffix in pintarAtencion.
        idAlerta = i != null && i.getStringExtra("id") != null ? i.getStringExtra("id") : "";
        String t = i == null ? null : i.getStringExtra("titulo");
        String txt = i == null ? null : i.getStringExtra("texto");
        titulo.setText(t == null || t.isEmpty() ? "EMERGENCIA" : t.toUpperCase());
        texto.setText(txt == null ? "" : txt);
        // Los milisegundos no caben en un float sin redondear minutos: se leen como long.
        long ts;
        try { ts = Long.parseLong(i == null ? null : i.getStringExtra("ts")); } catch (NumberFormatException e) { ts = System.currentTimeMillis(); }
        subtitulo.setText("Emergencia en curso · " + DateFormat
                .getTimeFormat(this).format(new Date(ts)));
        // icono + etiqueta del tipo
        String subtipo = i == null ? null : i.getStringExtra("subtipo");
        String detalle = i == null ? null : i.getStringExtra("detalle");
        String etiq = i == null ? null : i.getStringExtra("etiqueta");
        int iconoRes = R.drawable.ic_tipo_otra;
        String porDefecto = "EMERGENCIA";
        if ("robo".equals(subtipo)) { iconoRes = R.drawable.ic_tipo_robo; porDefecto = "ROBO EN CURSO"; }
        else if ("armado".equals(subtipo)) { iconoRes = R.drawable.ic_tipo_armado; porDefecto = "PERSONA ARMADA"; }
        else if ("agresion".equals(subtipo)) { iconoRes = R.drawable.ic_tipo_agresion; porDefecto = "AGRESIÓN FÍSICA"; }
        else if ("incendio".equals(subtipo)) { iconoRes = R.drawable.ic_tipo_incendio; porDefecto = "INCENDIO"; }
        else if ("medica".equals(subtipo)) {
            iconoRes = R.drawable.ic_tipo_medica; porDefecto = "EMERGENCIA MÉDICA";
            if (detalle != null && !detalle.isEmpty()) { // icono especifico del detalle, si existe
                // getIdentifier returns 0 when no drawable is named "ic_det_" plus the detail, and
                // the generic medical icon is kept.
                int di = getResources().getIdentifier("ic_det_" + detalle, "drawable", getPackageName());
                if (di != 0) iconoRes = di;
            }
        }
        icono.setImageResource(iconoRes);
        // médica = azul; el resto = rojo
        int nuevoA = "medica".equals(subtipo) ? 0xFF0D47A1 : ROJO;
        int nuevoB = "medica".equals(subtipo) ? 0xFF041A3D : OSCURO;
        // iniciarParpadeo returns early while an animator runs, so the old one must be cancelled
        // and dropped here or it would keep blinking in the previous colours.
        if (nuevoA != colA) {
            colA = nuevoA; colB = nuevoB;
            if (parpadeo != null) { parpadeo.cancel(); parpadeo = null; }
            raiz.setBackgroundColor(colA);
            // The silence button text takes the background colour, since its own background is
            // white.
            btnSilenciar.setTextColor(colA);
        }
        etiqueta.setText(etiq == null || etiq.isEmpty() ? porDefecto : etiq);
        // coloca el punto de la alerta en el mapa (si trae coordenadas)
        String casa = i == null ? null : i.getStringExtra("casa");
        if (casa != null && !casa.isEmpty()) {
            // The house comes back as -1 when it is not a number, and so do x and y.
            mapa.ponerAlerta((int) num(casa, -1), num(i.getStringExtra("x"), -1), num(i.getStringExtra("y"), -1));
        }
        pintarAtencion();
        // Only the service's state decides the look; when the siren is not active the screen goes
        // silent without asking to unlock.
        if (SirenaService.activa) {
            silenciada = false;
            estado.setVisibility(View.GONE);
            btnSilenciar.setVisibility(View.VISIBLE);
            iniciarParpadeo();
        } else {
            quedarSilenciada(SirenaService.enCurso
                    ? "Alarma silenciada. La emergencia sigue en curso."
                    : "La alarma se detuvo.", false);
        }
    }

    /** Pinta quién está atendiendo (en camino y/o 911) para esta emergencia. */
    private void pintarAtencion() {
        SharedPreferences sp = getSharedPreferences("alerta_colibri", MODE_PRIVATE);
        // Counts are stored per alert under "camino_" and "c911_" plus the id, and default to 0.
        int cam = sp.getInt("camino_" + idAlerta, 0);
        int c911 = sp.getInt("c911_" + idAlerta, 0);
        StringBuilder s = new StringBuilder();
        // With cam 2 and c911 1 this shows "2 vecinos van en camino · 1 vecino ya llamó al 911".
        if (cam > 0) s.append(cam).append(cam == 1 ? " vecino va en camino" : " vecinos van en camino");
        if (c911 > 0) {
            if (s.length() > 0) s.append(" · ");
            s.append(c911).append(c911 == 1 ? " vecino ya llamó al 911" : " vecinos ya llamaron al 911");
        }
        atencion.setText(s.length() == 0 ? "Todavía nadie ha respondido." : s.toString());
    }

    private void iniciarParpadeo() {
        // Calling again while it runs does nothing, so repeated aplicar calls never stack
        // animators.
        if (parpadeo != null && parpadeo.isRunning()) return;
        parpadeo = ValueAnimator.ofObject(new ArgbEvaluator(), colA, colB);
        // 450 ms each way with REVERSE gives a full dark-and-back cycle of 900 ms.
        parpadeo.setDuration(450);
        parpadeo.setRepeatMode(ValueAnimator.REVERSE);
        parpadeo.setRepeatCount(ValueAnimator.INFINITE);
        parpadeo.addUpdateListener(a -> raiz.setBackgroundColor((int) a.getAnimatedValue()));
        parpadeo.start();
    }

    /**
     * The service is told first, and the screen changes at once without waiting for the watcher to
     * notice.
     */
    private void silenciar() {
        AlarmaHelper.silenciar(this);
        quedarSilenciada("Alarma silenciada. La emergencia sigue en curso.", true);
    }

    private void quedarSilenciada(String msg, boolean quitarCerrojo) {
        // Setting this flag stops the watcher from rewriting the message on its next pass.
        silenciada = true;
        if (parpadeo != null) parpadeo.cancel();
        raiz.setBackgroundColor(colB);
        btnSilenciar.setVisibility(View.GONE);
        estado.setText(msg);
        estado.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only the user's own tap asks to dismiss the lock screen; the automatic paths pass false.
        // Errors from the keyguard call are ignored.
        if (quitarCerrojo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (km != null && km.isKeyguardLocked()) km.requestDismissKeyguard(this, null);
            } catch (Exception ignorar) {}
        }
    }

    /** Deja esta pantalla y abre la app donde se está atendiendo esta misma emergencia. */
    private void abrirApp() {
        // The emergency is ended in the service before MainActivity opens with this alert's id and
        // the "emerg" type.
        AlarmaHelper.finalizar(this); // cierra esta alarma; abriremos la alerta en vivo
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("alarma_id", idAlerta)
                .putExtra("alarma_tipo", "emerg"));
        finish();
    }

    private void salir() {
        AlarmaHelper.finalizar(this);
        finish();
    }

    /** Vigilante: si la sirena ya no está activa, la alarma quedó silenciada desde la
     *  notificación u otro lado → esta pantalla pasa sola al estado silenciado. */
    private final Runnable vigilante = new Runnable() {
        @Override public void run() {
            // Once silenced, the watcher keeps running but changes nothing.
            if (!silenciada && !SirenaService.activa) {
                quedarSilenciada(SirenaService.enCurso
                        ? "Alarma silenciada. La emergencia sigue en curso."
                        : "La alarma se detuvo.", false);
            }
            // It reposts itself every time, so only removeCallbacks in onDestroy stops it.
            h.postDelayed(this, 1000);
        }
    };

    // Referencia a la pantalla viva, para cerrarla desde afuera cuando la
    // emergencia termina.
    private static WeakReference<AlarmaActivity> actual = new WeakReference<>(null);

    /** La emergencia {@code id} terminó; si esa alarma está en pantalla, se apaga
     *  y la pantalla pasa a "emergencia terminada". Si no es esa alarma, no hace nada. */
    public static void alertaCerrada(String id, String titulo, String texto) {
        AlarmaActivity a = actual.get();
        // A null id or an id for another alert leaves the screen untouched.
        if (a == null || id == null || !id.equals(a.idAlerta)) return;
        // Callers may be on any thread; views are only touched on the UI thread.
        a.runOnUiThread(() -> a.mostrarCierre(titulo, texto));
    }

    private void mostrarCierre(String titulo, String texto) {
        silenciada = true; // que el vigilante no cambie este texto final
        if (parpadeo != null) parpadeo.cancel();
        mapa.detener();
        raiz.setBackgroundColor(colB);
        btnSilenciar.setVisibility(View.GONE);
        subtitulo.setText(titulo == null ? "Emergencia terminada" : titulo);
        estado.setText(texto == null ? "" : texto);
        estado.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Refresca el estado "X en camino · Y al 911" si esta pantalla sigue viva. */
    public static void refrescarAtencion() {
        AlarmaActivity a = actual.get();
        if (a != null) a.runOnUiThread(a::pintarAtencion);
    }

    @Override protected void onDestroy() {
        h.removeCallbacks(vigilante);
        if (parpadeo != null) parpadeo.cancel();
        if (mapa != null) mapa.detener();
        // A newer instance may already have taken the reference; only clear it if it is still this
        // one.
        if (actual.get() == this) actual = new WeakReference<>(null);
        super.onDestroy();
    }
}
