/*
 * A channel's logo: letters from its name until the logo image has loaded over them.
 */
package tv.dramerel.player;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class LogoBox extends FrameLayout {
    private final TextView letters;
    private final ImageView image;
    private final int height;

    LogoBox(Context c, int heightDp) {
        super(c);
        height = Ui.dp(c, heightDp);
        letters = Ui.line(c, Math.max(11, heightDp / 3f), 0xFFF4F8FF, true);
        letters.setGravity(Gravity.CENTER);
        addView(letters, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        image = new ImageView(c);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void letters(String name) {
        letters.setText(Ui.monogram(name));
        letters.setVisibility(VISIBLE);
        image.setImageDrawable(null);
        image.setTag(null);
    }

    /** Shows the letters, then the logo at url over them once Art has it. */
    void show(Art art, String name, String url) {
        letters.setText(Ui.monogram(name));
        art.show(image, url, height * 2, height, new Runnable() {
            @Override public void run() {
                letters.setVisibility(INVISIBLE);
            }
        }, true);
    }
}
