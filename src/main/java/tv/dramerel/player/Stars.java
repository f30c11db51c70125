/*
 * Five rating marks in a row, filled in gold up to the score out of five and grey beyond it.
 */
package tv.dramerel.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws five circles side by side as a rating, each size pixels square, inside bounds five sizes
 * wide and one high. Each circle is painted grey, then clipped from its left edge and painted gold
 * again for the share of the score that reaches it. outOfFive turns a provider's rating text into
 * such a score, and set stores it and asks for a redraw.
 */
final class Stars extends Drawable {
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float score;

    Stars(Context c, int sizeDp) {
        size = Ui.dp(c, sizeDp);
        setBounds(0, 0, size * 5, size);
    }

    /** A provider rating out of ten as a score out of five; -1 when there is none. */
    static float outOfFive(String rating) {
        float value;
        try {
            value = Float.parseFloat(rating == null ? "" : rating.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        // Written as !(value > 0) so that NaN fails too; zero, negatives and "NaN" all give -1,
        // while "7.46" gives 3.73 and "12" is capped at 5.
        if (!(value > 0)) return -1;
        return Math.min(5f, value / 2f);
    }

    void set(float score) {
        this.score = score;
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        float r = size * 0.4f;
        for (int i = 0; i < 5; i++) {
            float cx = getBounds().left + size * i + size / 2f;
            float cy = getBounds().top + size / 2f;
            paint.setColor(0xFF4A5770);
            canvas.drawCircle(cx, cy, r, paint);
            // Share of circle i to fill, kept in 0..1: a score of 3.73 fills circles 0 to 2 whole,
            // circle 3 to 0.73 and circle 4 not at all, and -1 leaves every circle grey.
            float part = Math.max(0f, Math.min(1f, score - i));
            if (part <= 0) continue;
            paint.setColor(0xFFFFC857);
            canvas.save();
            canvas.clipRect(cx - r, cy - r, cx - r + 2 * r * part, cy + r);
            canvas.drawCircle(cx, cy, r, paint);
            canvas.restore();
        }
    }

    @Override public int getIntrinsicWidth() { return size * 5; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
