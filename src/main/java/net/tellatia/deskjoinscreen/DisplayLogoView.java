/*
 * Fills the whole view with one anti-aliased rounded rectangle in a fixed blue colour.
 */
package net.tellatia.deskjoinscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Placeholder logo for the waiting screen: one solid rounded display shape. */
final class DisplayLogoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    DisplayLogoView(Context context) {
        super(context);
        paint.setColor(Color.rgb(74, 144, 226));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Corner radius scales with height: a 200 px tall view gets 20 px corners.
        float radius = getHeight() / 10f;
        canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), radius, radius, paint);
    }
}
