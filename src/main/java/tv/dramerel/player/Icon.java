/*
 * Placeholder art for the app's icons: one solid shape per art number (a circle for even numbers,
 * a rounded square for odd ones), in the colour of the view's state. Favourite off (21) is an
 * outline; thin() draws any icon as an outline.
 */
package tv.dramerel.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a single shape fitted to its bounds, in the paint colour picked for the current view
 * state.
 */
final class Icon extends Drawable {
    private final int art;
    private final int size;
    private final ColorStateList colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Icon(Context c, int art, int sizeDp, int color) {
        this(c, art, sizeDp, ColorStateList.valueOf(color));
    }

    Icon(Context c, int art, int sizeDp, ColorStateList colors) {
        this.art = art;
        // Size is in pixels and is used both for the starting bounds and for the intrinsic width
        // and height.
        this.size = Ui.dp(c, sizeDp);
        this.colors = colors;
        paint.setColor(colors.getDefaultColor());
        paint.setStyle(art == 21 ? Paint.Style.STROKE : Paint.Style.FILL);
        // The stroke is a tenth of the size, and at least 1 px; a 48 px icon gets 4.8. It only
        // shows for art 21 or after thin().
        paint.setStrokeWidth(Math.max(1, size / 10f));
        setBounds(0, 0, size, size);
    }

    /**
     * Changes this drawable in place and returns it for chaining; the stroke becomes a thirtieth
     * of the size, so 48 px gives 1.6.
     */
    Icon thin() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, size / 30f));
        return this;
    }

    @Override public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        // A sixth is inset on each side, so 48 px bounds give a 32 px shape with an 8 px corner
        // radius.
        float inset = r.width() / 6f;
        r.inset(inset, inset);
        if (art % 2 == 0) canvas.drawOval(r, paint);
        else canvas.drawRoundRect(r, inset, inset, paint);
    }

    @Override public boolean isStateful() {
        return colors.isStateful();
    }

    @Override protected boolean onStateChange(int[] state) {
        // States with no colour of their own fall back to the default. Returning false when the
        // colour is unchanged avoids a redraw.
        int color = colors.getColorForState(state, colors.getDefaultColor());
        if (color == paint.getColor()) return false;
        paint.setColor(color);
        invalidateSelf();
        return true;
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent because the area around the shape is left transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
