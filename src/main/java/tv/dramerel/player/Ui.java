/*
 * Static helpers build the views, layout params and state-driven drawables for a D-pad-driven
 * screen, so every widget gets the same sizes, colours and focus feedback. Widget builders chain:
 * button is the base for action, iconButton and primaryButton, while text is the base for line and
 * display, and line is the base for chip and label. Nearly every drawable comes from shape, which
 * converts corner and stroke sizes with dp. Many are StateListDrawables whose focused, pressed and
 * selected entries come before an empty catch-all state, because the first matching entry wins.
 * keepPlace and Place share a settling flag, and setRow caches its choice in the view's tag.
 */
package tv.dramerel.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shared look-and-feel for every player screen: widgets and drawables built for D-pad focus.
 */
abstract class Ui {
    /**
     * Created once when the class loads and reused by button, chip, label and text.
     */
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    /** Action row: glyph plus label, left-anchored, fixed height. */
    static Button action(Context c, String text, int icon) {
        // Overrides button's 40dp floor with 36dp and its 16sp text with 13sp. Both the TextView
        // and the View minimum are lowered, because button raised both and either one alone would
        // keep the 40dp floor.
        Button b = button(c, text);
        b.setTextSize(13);
        b.setMinHeight(dp(c, 36));
        b.setMinimumHeight(dp(c, 36));
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setAction(b, text, icon);
        return b;
    }

    static Drawable background(Context c) {
        return new ColorDrawable(0xFF06132D);
    }

    static Drawable banner() {
        return new ColorDrawable(0xF206132D);
    }

    /**
     * Removing the state list animator stops the platform's pressed elevation animation, so only
     * the focusable background shows state. Zero minimum widths let short labels shrink to their
     * text plus the 18dp side padding.
     */
    static Button button(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(MEDIUM);
        b.setTextColor(textStates(0xFFF4F8FF));
        b.setBackground(focusable(c, 8));
        b.setStateListAnimator(null);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setMinHeight(dp(c, 40));
        b.setMinimumHeight(dp(c, 40));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        b.setFocusable(true);
        return b;
    }

    /** Focus ring for widgets that carry their own fill. */
    static Drawable cardFocus(Context c) {
        // The empty state array matches any state, so it must be added after the focused entry.
        // The fill is transparent so the widget's own fill shows through.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused},
                shape(c, Color.TRANSPARENT, 0xFFF4F8FF, 3, 8));
        d.addState(new int[]{}, shape(c, Color.TRANSPARENT, 0x29FFFFFF, 1, 8));
        return d;
    }

    /**
     * A 20dp corner on a roughly 25dp-tall chip makes pill ends. The stroke uses the same tint as
     * the text.
     */
    static TextView chip(Context c, String text, int tint) {
        TextView t = line(c, 12, tint, false);
        t.setTypeface(MEDIUM);
        t.setText(text);
        t.setBackground(shape(c, 0xD906132D, tint, 1, 20));
        t.setPadding(dp(c, 12), dp(c, 5), dp(c, 12), dp(c, 5));
        return t;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static TextView display(Context c, float size) {
        TextView t = text(c, size, 0xFFF4F8FF, true);
        t.setLetterSpacing(-0.01f);
        // The shadow has a 6dp blur and is offset 2dp downward, so large text stays readable over
        // busy backgrounds.
        t.setShadowLayer(dp(c, 6), 0, dp(c, 2), 0xCC000000);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * Adds a 1dp-wide rule whose height is MATCH_PARENT (-1) to the parent itself, with equal
     * margins on both sides, and returns it.
     */
    static View divider(Context c, LinearLayout parent, int marginDp) {
        View v = new View(c);
        v.setBackgroundColor(0xB3FFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 1), LayoutParams.MATCH_PARENT);
        lp.setMargins(dp(c, marginDp), 0, dp(c, marginDp), 0);
        parent.addView(v, lp);
        return v;
    }

    static Drawable dot(Context c, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setSize(dp(c, 10), dp(c, 10));
        return d;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 36dp becomes 54px and 3dp becomes 4.5, which
     * rounds to 5px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * MATCH_PARENT width (-1) and WRAP_CONTENT height (-2), with only a top margin.
     */
    static LinearLayout.LayoutParams fill(Context c, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(c, topDp), 0, 0);
        return lp;
    }

    /** A one-line text field on the well background, with a hint. */
    static EditText field(Context c, String hint) {
        EditText box = new EditText(c);
        box.setSingleLine(true);
        box.setHint(hint);
        box.setTextColor(0xFFF4F8FF);
        box.setHintTextColor(0xFF8FA3C4);
        box.setBackground(well(c));
        return box;
    }

    static Drawable focusable(Context c, float cornerDp) {
        // With an 8dp corner this builds the same drawable as navTile.
        return states(c, shape(c, 0xFF0F2346, 0x24FFFFFF, 1, cornerDp), cornerDp);
    }

    /**
     * The stroke is skipped when strokeDp is 0, so the stroke colour is then ignored.
     */
    private static GradientDrawable gradient(Context c, int from, int to, int stroke, float strokeDp, float cornerDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{from, to});
        d.setCornerRadius(dp(c, cornerDp));
        if (strokeDp > 0) d.setStroke(dp(c, strokeDp), stroke);
        return d;
    }

    static Button iconButton(Context c, String text, int icon) {
        Button b = button(c, text);
        setIcon(b, icon);
        return b;
    }

    /**
     * When the list gains focus, restores the row reported by the place if it is still in range;
     * if the selection is already there, the item-selected listener is told again.
     */
    static void keepPlace(final ListView list, final Place place) {
        // This replaces any focus listener already on the list, including one set by lift.
        list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean gained) {
                if (!gained) return;
                // The position is read the moment focus arrives, before the ListView's own focus
                // handling can move the selection.
                final int saved = place.position();
                place.settling = true;
                // Posting defers the restore until after the ListView has picked its own selection
                // for the new focus.
                list.post(new Runnable() {
                    public void run() {
                        // Cleared before any early return, so settling never stays true after the
                        // posted step runs.
                        place.settling = false;
                        if (!list.isFocused()) return;
                        int now = list.getSelectedItemPosition();
                        // For example, saved 7 with 10 rows and the selection at 0 gives
                        // setSelection(7). Saved 12 with 10 rows and the selection at 3 keeps 3.
                        int want = (saved >= 0 && saved < list.getCount()) ? saved : now;
                        if (want < 0) return;
                        if (want != now) list.setSelection(want);
                        else {
                            // The selection did not change, so no selection callback would fire.
                            // The listener is called by hand so that views which depend on the
                            // selected row refresh anyway.
                            AdapterView.OnItemSelectedListener l = list.getOnItemSelectedListener();
                            if (l != null)
                                l.onItemSelected(list, list.getSelectedView(), want, list.getItemIdAtPosition(want));
                        }
                    }
                });
            }
        });
    }

    static TextView label(Context c, String text, int tint) {
        TextView t = line(c, 12, tint, false);
        t.setTypeface(MEDIUM);
        t.setLetterSpacing(0.12f);
        // Locale.ROOT keeps the upper-casing the same on every device locale.
        t.setText(text.toUpperCase(Locale.ROOT));
        return t;
    }

    static void lift(View v) {
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                float s = focused ? 1.04f : 1f;
                // Scales to 104% over 140ms on focus and back to 100% when focus is lost.
                view.animate().scaleX(s).scaleY(s).setDuration(140).start();
            }
        });
    }

    static TextView line(Context c, float size, int color, boolean bold) {
        TextView t = text(c, size, color, bold);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** Rows carry their own fill; the selector draws the focus ring on top. */
    static ListView list(Context c) {
        ListView l = new ListView(c);
        // setDivider(null) also resets the divider height to 0, so the 3dp height must be set
        // afterwards. The result is a 3dp gap between rows with nothing drawn in it.
        l.setDivider(null);
        l.setDividerHeight(dp(c, 3));
        l.setSelector(rowFocus(c));
        l.setDrawSelectorOnTop(true);
        l.setVerticalScrollBarEnabled(false);
        // Rows never take focus, so the list keeps focus and the rowFocus selector marks the
        // selected row.
        l.setItemsCanFocus(false);
        l.setVerticalFadingEdgeEnabled(true);
        l.setFadingEdgeLength(dp(c, 18));
        return l;
    }

    /**
     * The text fallback for missing logos. A short prefix ending in ':' or '|' within the
     * first characters is skipped; then a single word or a short first word is kept whole
     * (longer single words are cut to three letters), otherwise up to three initials are used.
     */
    static String monogram(String name) {
        // A null name gives an empty result, and so does a name made only of separators.
        if (name == null) name = "";
        int prefix = name.indexOf(':');
        int bar = name.indexOf('|');
        // A ':' at index 0–5 wins. Otherwise a '|' at index 0–5 is used, even when a ':' sits
        // further along.
        if (prefix < 0 || prefix > 5) {
            if (bar >= 0 && bar <= 5) prefix = bar;
            else prefix = -1;
        }
        String word = prefix >= 0 ? name.substring(prefix + 1) : name;
        StringBuilder initials = new StringBuilder();
        // Splits on runs of anything other than letters, digits, '+' or '&'. A leading separator
        // leaves an empty first piece that still counts in words.length: "-Documentary" gives two
        // pieces and so the initial "D".
        String[] words = word.trim().split("[^\\p{L}\\p{N}+&]+");
        for (String piece : words) {
            if (piece.isEmpty()) continue;
            // "AB| News Today" keeps "NEWS". "Documentary" is the only piece, so it is cut to
            // "DOC".
            if (initials.length() == 0 && (words.length == 1 || piece.length() <= 4)) {
                initials.append(piece.length() > 4 ? piece.substring(0, 3) : piece);
                break;
            }
            // "XY: Morning News Live" takes the initials of "Morning", "News" and "Live", giving
            // "MNL". Pieces after the first never take the whole-word branch.
            initials.append(piece.charAt(0));
            if (initials.length() == 3) break;
        }
        return initials.toString().toUpperCase(Locale.ROOT);
    }

    static Drawable navTile(Context c) {
        return states(c, shape(c, 0xFF0F2346, 0x24FFFFFF, 1, 8), 8);
    }

    static Drawable paneFocus(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(c, Color.TRANSPARENT, 0xFF4DB2FF, 3, 6));
        d.addState(new int[]{}, shape(c, Color.TRANSPARENT, 0x33FFFFFF, 1, 6));
        return d;
    }

    static Drawable panel(Context c) {
        return shape(c, 0xFF0B1D40, 0x24FFFFFF, 1, 12);
    }

    /**
     * Focused and pressed look identical. Unlike states, there is no selected entry, so a selected
     * primary button shows the rest fill.
     */
    static Drawable primary(Context c, float cornerDp) {
        StateListDrawable d = new StateListDrawable();
        GradientDrawable focused = shape(c, 0xFF1769F0, 0xFFF4F8FF, 2, cornerDp);
        d.addState(new int[]{android.R.attr.state_focused}, focused);
        d.addState(new int[]{android.R.attr.state_pressed}, focused);
        d.addState(new int[]{}, shape(c, 0xFF0E4BBF, 0x33FFFFFF, 1, cornerDp));
        return d;
    }

    static Button primaryButton(Context c, String text, int icon) {
        Button b = iconButton(c, text, icon);
        b.setBackground(primary(c, 8));
        return b;
    }

    // Per-group row fill at rest, and the fill behind the current row.
    private static final int[] ROW_FILLS = {
        0x00000000, 0x0DFFFFFF, 0xFF0D2145, 0xFF151F52,
    };
    /**
     * The group value indexes both arrays, so only 0 to 3 are valid. Any other value throws in
     * row.
     */
    private static final int[] ROW_CURRENT = {
        0xFF17376A, 0xFF17376A, 0xFF1C417B, 0xFF27307A,
    };

    static Drawable row(Context c, int group, boolean focused) {
        // Unfocused rows get only their group's fill, with 6dp corners and no border.
        if (!focused) return shape(c, ROW_FILLS[group], Color.TRANSPARENT, 0, 6);
        GradientDrawable stripe = new GradientDrawable();
        stripe.setColor(0xFF4DB2FF);
        stripe.setCornerRadius(dp(c, 2));
        // Layer 0 is the highlighted fill. Layer 1 is a 3dp by 18dp stripe centred vertically at
        // the start edge and inset 3dp from it.
        LayerDrawable d = new LayerDrawable(new Drawable[]{
            shape(c, ROW_CURRENT[group], 0x33FFFFFF, 1, 6), stripe});
        d.setLayerGravity(1, Gravity.START | Gravity.CENTER_VERTICAL);
        d.setLayerWidth(1, dp(c, 3));
        d.setLayerHeight(1, dp(c, 18));
        d.setLayerInsetLeft(1, dp(c, 3));
        return d;
    }

    static Drawable row(Context c, boolean odd) {
        // Odd rows take group 1's faint fill, even rows group 0's clear one.
        return row(c, odd ? 1 : 0, false);
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Drawn on top of the rows as the list selector. A 1.5dp stroke rounds to 2px at density 1.
     * The rest entry is fully transparent so each row's own drawable shows.
     */
    static Drawable rowFocus(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(c, 0x1FFFFFFF, 0xFFF4F8FF, 1.5f, 6));
        d.addState(new int[]{}, shape(c, Color.TRANSPARENT, Color.TRANSPARENT, 0, 6));
        return d;
    }

    static void setAction(Button button, String text, int icon) {
        Context c = button.getContext();
        button.setText(text);
        button.setContentDescription(text);
        // setCompoundDrawables draws with whatever bounds the drawable already has, unlike the
        // intrinsic-bounds variant. The icon gets the same colour states as the label.
        button.setCompoundDrawables(new Icon(c, icon, 18, textStates(0xFFF4F8FF)), null, null, null);
        button.setCompoundDrawablePadding(dp(c, 6));
        button.setPadding(dp(c, 10), 0, dp(c, 10), 0);
    }

    static void setAvailable(Button b, boolean available) {
        // Only dims the button to 45% opacity. It stays focusable and clickable.
        b.setAlpha(available ? 1f : 0.45f);
    }

    static void setIcon(Button button, int icon) {
        Context c = button.getContext();
        // A 20-sized icon with 9dp spacing. The 14dp/16dp side padding replaces button's 18dp.
        button.setCompoundDrawables(new Icon(c, icon, 20, textStates(0xFFF4F8FF)), null, null, null);
        button.setCompoundDrawablePadding(dp(c, 9));
        button.setPadding(dp(c, 14), 0, dp(c, 16), 0);
    }

    static void setRow(View row, int group, boolean focused) {
        // Packs group and focus into one number: group 2 focused gives 2*2+1 = 5.
        Integer key = group * 2 + (focused ? 1 : 0);
        // A matching tag means the background is already right, so no new drawables are built. Any
        // other use of this view's tag would disturb the cache.
        if (key.equals(row.getTag())) return;
        row.setTag(key);
        row.setBackground(row(row.getContext(), group, focused));
    }

    static GradientDrawable shape(Context c, int fill, int stroke, float strokeDp, float cornerDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, cornerDp));
        // A strokeDp of 0 means no border at all.
        if (strokeDp > 0) d.setStroke(dp(c, strokeDp), stroke);
        return d;
    }

    static ProgressBar spinner(Context c) {
        ProgressBar bar = new ProgressBar(c);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(0xFF4DB2FF));
        return bar;
    }

    static View spring(Context c) {
        View v = new View(c);
        // Zero height and weight 1: in a horizontal row it absorbs the leftover width and pushes
        // later siblings to the far end.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1));
        return v;
    }

    private static int stage(int alpha) {
        // Puts alpha in the top byte over a fixed RGB. stage(140) is 0x8C040D20, and stage(0) is
        // that colour fully transparent rather than transparent black.
        return (alpha << 24) | 0x040D20;
    }

    static Drawable stage(Context c) {
        return shape(c, 0xFF040D20, 0, 0, 16);
    }

    static Drawable stageBlend() {
        // Six evenly spaced stops: opaque at the left edge and fully transparent from 60% across
        // to the right edge.
        return new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                0xFF040D20, stage(140), stage(31), stage(0), stage(0), stage(0),
            });
    }

    static Drawable stageEdge(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(c, Color.TRANSPARENT, 0xFFF4F8FF, 3, 16));
        d.addState(new int[]{}, shape(c, Color.TRANSPARENT, 0x33FFFFFF, 1, 16));
        return d;
    }

    static Drawable stageFade() {
        // Five stops a quarter apart, fading from opaque at the left to transparent at the right.
        GradientDrawable across = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                0xFF040D20, stage(230), stage(128), stage(26), stage(0),
            });
        // The bottom starts at alpha 179 and fades out by the top. It is drawn over the horizontal
        // fade.
        GradientDrawable up = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                stage(179), stage(51), stage(0),
            });
        return new LayerDrawable(new Drawable[]{across, up});
    }

    static Drawable stageGlow(Context c) {
        GradientDrawable glow = new GradientDrawable();
        // Centred 72% across and halfway down, with a 300dp radius converted to pixels. It fades
        // out into the stage colour at zero alpha.
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[]{0x66175FE0, 0x260E4BBF, stage(0)});
        glow.setGradientCenter(0.72f, 0.5f);
        glow.setGradientRadius(dp(c, 300));
        return glow;
    }

    static Drawable states(Context c, Drawable rest, float cornerDp) {
        // Because the first match wins, a focused and selected view shows the focused look, and
        // pressed shares the same colours.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, shape(c, 0xFF1E4280, 0xFFF4F8FF, 2, cornerDp));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(c, 0xFF1E4280, 0xFFF4F8FF, 2, cornerDp));
        d.addState(new int[]{android.R.attr.state_selected}, shape(c, 0xFF183462, 0x804DB2FF, 1, cornerDp));
        d.addState(new int[]{}, rest);
        return d;
    }

    static TextView text(Context c, float size, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setTextSize(size);
        t.setTextColor(color);
        // Dropping font padding lets text heights line up with dp-sized layouts. Without bold, the
        // default typeface stays.
        t.setIncludeFontPadding(false);
        if (bold) t.setTypeface(BOLD);
        return t;
    }

    static ColorStateList textStates(int rest) {
        // Focused and pressed take the same fixed light colour, selected takes the accent, and
        // everything else takes rest.
        return new ColorStateList(new int[][]{
            {android.R.attr.state_focused}, {android.R.attr.state_pressed},
            {android.R.attr.state_selected}, {}
        }, new int[]{0xFFF4F8FF, 0xFFF4F8FF, 0xFF4DB2FF, rest});
    }

    static Drawable tile(Context c) {
        // A top-to-bottom gradient with 8dp corners and no border, because strokeDp is 0.
        return gradient(c, 0xFF1A3F86, 0xFF0F2650, Color.TRANSPARENT, 0, 8);
    }

    static LinearLayout.LayoutParams weighted(float weight) {
        // Zero width means the width comes entirely from the weight share, and the height fills
        // the parent.
        return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
    }

    static Drawable well(Context c) {
        return shape(c, 0x66030817, 0x24FFFFFF, 1, 10);
    }

    static LinearLayout.LayoutParams wrap(Context c, int leftDp, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(c, leftDp), dp(c, topDp), 0, 0);
        return lp;
    }

    /** Supplies the position a ListView should return to when it regains focus. */
    static abstract class Place {
        /**
         * keepPlace sets this from focus gain until its posted restore runs. While it is true, the
         * list's selection may still move.
         */
        boolean settling;

        abstract int position();
    }
}
