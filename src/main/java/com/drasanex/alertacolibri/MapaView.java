package com.drasanex.alertacolibri;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mapa de Colibrí dibujado sobre una imagen fija del barrio.
 *
 * Muestra una ventana de la imagen centrada en la casa de la alerta, con la
 * casa marcada con anillos pulsantes y las demás casas como puntos.
 */
public class MapaView extends View {

    // Tamaño de la imagen del mapa, en píxeles
    private static final float IMG_W = 1912f;
    private static final float IMG_H = 2000f;
    // Porción de la imagen que muestra la vista
    private static final float CW = 480f;
    private static final float CH = 400f;
    private static final int BLANCO = 0xFFFFFFFF;

    private final Bitmap fondo;
    private ValueAnimator pulso;
    private final Paint pFondo = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pPunto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pBorde = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pAnillo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect destino = new Rect();

    /**
     * This window is used until ponerAlerta receives valid coordinates.
     */
    private float cx0 = 300f, cy0 = 700f; // arriba-izquierda de la parte visible
    private float fase = 0f;

    private int casaAlerta = -1;
    private float xAlerta = -1f, yAlerta = -1f;
    private float[] otrosX = new float[0], otrosY = new float[0];
    private int[] otrosN = new int[0];

    public MapaView(Context c) {
        super(c);
        fondo = BitmapFactory.decodeResource(c.getResources(), R.drawable.mapa_colibri);
        pPunto.setColor(0xCC141414);
        pBorde.setStyle(Paint.Style.STROKE);
        pBorde.setColor(BLANCO);
        pBorde.setStrokeWidth(dp(1.5f));
        pAnillo.setStyle(Paint.Style.STROKE);
        pAnillo.setStrokeWidth(dp(3));
        pTexto.setColor(BLANCO);
        pTexto.setTextAlign(Paint.Align.CENTER);
        pTexto.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** La casa de la alerta (la señal); -1 = ninguna */
    public void ponerAlerta(int casa, float xPct, float yPct) {
        casaAlerta = casa;
        xAlerta = xPct;
        yAlerta = yPct;
        // A negative percentage keeps the previous window, so the alert is not drawn there.
        if (xPct >= 0 && yPct >= 0) {
            // The window is centered on the house and clamped inside the image. For example,
            // xPct=50 gives 956-240=716, inside the range [0, 1432]. yPct=5 gives 100-200=-100,
            // which clamps to 0.
            cx0 = Math.max(0, Math.min(IMG_W * xPct / 100f - CW / 2, IMG_W - CW));
            cy0 = Math.max(0, Math.min(IMG_H * yPct / 100f - CH / 2, IMG_H - CH));
        }
        invalidate();
    }

    /** Las demás casas del barrio, como puntitos de contexto */
    public void ponerCasas(String json) {
        try {
            // If the text is not a JSON array, or a house lacks a field, this throws before any
            // field changes, and the previous houses are kept.
            JSONArray a = new JSONArray(json);
            float[] xs = new float[a.length()], ys = new float[a.length()];
            int[] ns = new int[a.length()];
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                ns[i] = o.getInt("n");
                xs[i] = (float) o.getDouble("x");
                ys[i] = (float) o.getDouble("y");
            }
            otrosX = xs;
            otrosY = ys;
            otrosN = ns;
            invalidate();
        } catch (Exception ignored) {}
    }

    public void iniciar() {
        // Calling this again while the animation runs does nothing, so animators don't stack.
        if (pulso != null && pulso.isRunning()) return;
        pulso = ValueAnimator.ofFloat(0f, 1f);
        pulso.setDuration(1100);
        pulso.setRepeatCount(ValueAnimator.INFINITE);
        pulso.setInterpolator(new LinearInterpolator());
        pulso.addUpdateListener(a -> { fase = (float) a.getAnimatedValue(); invalidate(); });
        pulso.start();
    }

    public void detener() {
        if (pulso != null) pulso.cancel();
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws);
        // The height follows the 480:400 ratio; for example, a width of 960 gives a height of 800.
        setMeasuredDimension(w, (int) (w * CH / CW)); // misma proporción que la parte visible
    }

    /**
     * Converts an image percentage into a view pixel inside the current window. For example, with
     * xPct=50, cx0=716 and w=960: (956-716)/480*960 = 480, the center.
     */
    private float px(float xPct, float w) { return (IMG_W * xPct / 100f - cx0) / CW * w; }
    private float py(float yPct, float h) { return (IMG_H * yPct / 100f - cy0) / CH * h; }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        destino.set(0, 0, (int) w, (int) h);
        c.drawBitmap(fondo, null, destino, pFondo);

        // Otras casas: puntitos chiquitos
        pTexto.setTextSize(dp(8.5f));
        for (int i = 0; i < otrosN.length; i++) {
            // The alert house is skipped here because it is drawn larger further below.
            if (otrosN[i] == casaAlerta) continue;
            float x = px(otrosX[i], w), y = py(otrosY[i], h);
            // The 12 dp margin keeps dots that are only partly inside the view.
            if (x < -dp(12) || y < -dp(12) || x > w + dp(12) || y > h + dp(12)) continue;
            c.drawCircle(x, y, dp(8.5f), pPunto);
            c.drawCircle(x, y, dp(8.5f), pBorde);
            c.drawText(String.valueOf(otrosN[i]), x, y + dp(3), pTexto);
        }

        // Casa con la alerta: grande, pulsante y roja
        if (casaAlerta > 0 && xAlerta >= 0) {
            float x = px(xAlerta, w), y = py(yAlerta, h);
            for (int k = 0; k < 2; k++) {
                // Two rings run half a cycle apart. As f goes from 0 to 1, the radius grows from
                // 16 dp to 62 dp and the alpha fades from 230 to 0.
                float f = (fase + k * 0.5f) % 1f;
                // Alpha goes in the top byte. For example, f=0.5 gives 115<<24 combined with the
                // red.
                pAnillo.setColor(((int) (230 * (1 - f)) << 24) | 0xFF2A3A);
                c.drawCircle(x, y, dp(16) + dp(46) * f, pAnillo);
            }
            pPunto.setColor(0xFFE11D2E);
            c.drawCircle(x, y, dp(17), pPunto);
            c.drawCircle(x, y, dp(17), pBorde);
            // The gray is restored so the next frame draws the other houses with it.
            pPunto.setColor(0xCC141414);
            pTexto.setTextSize(dp(15));
            c.drawText(String.valueOf(casaAlerta), x, y + dp(5.5f), pTexto);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the animation prevents an infinite animator from invalidating a view that is no
        // longer attached.
        detener();
        super.onDetachedFromWindow();
    }
}
