/*
 * Supplies the app's color constants and static helpers that build styled text views, layout
 * params, rounded backgrounds and map marker bitmaps in code. Every size passes through dp(),
 * which scales by density. init() reads density from the display, and until it runs density stays
 * at 3. The button and chip helpers build on tv() and shape(), so text style, padding and the pill
 * background are set in one place. The markers draw concentric circles on a square ARGB bitmap and
 * centre text vertically using font metrics.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small view-building helpers + the brand palette.
 */
final class Ui {
    // Palette
    static final int PAPER = 0xFFF3EAD6;
    static final int CREAM = 0xFFFAF5EA;
    static final int INK = 0xFF2A211C;
    static final int MUTED = 0xFF6F6258;
    static final int BRICK = 0xFF7A2A1E;
    static final int BRICK_D = 0xFF5A1D14;
    static final int BLUE = 0xFF2F6FED;
    static final int GREEN = 0xFF2F5D4E;
    static final int GOLD = 0xFFC8A04A;
    static final int WHITE = 0xFFFFFFFF;
    static final int LINE = 0xFFE2D6BB;

    /**
     * Pixels per dp. It stays at 3 until init() runs, so sizes computed earlier use that value.
     */
    static float density = 3f;

    static void init(Context c) { density = c.getResources().getDisplayMetrics().density; }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(14) = 38.5, which rounds to 39.
     */
    static int dp(float v) { return Math.round(v * density); }

    static GradientDrawable shape(int fill, float radiusDp, int strokeColor, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // The stroke is drawn only for a positive width and is at least 1px, so at density 1,
        // dp(0.3) rounds to 0 but is raised to 1.
        if (strokeDp > 0) g.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
        return g;
    }

    static TextView tv(Context c, CharSequence text, float sp, int color, int style) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT, style);
        t.setLineSpacing(0, 1.12f);
        return t;
    }

    static TextView h(Context c, CharSequence text, float sp) {
        TextView t = tv(c, text, sp, INK, Typeface.BOLD);
        // Keeps tv()'s size, color and spacing, replacing only the typeface with bold serif.
        t.setTypeface(Typeface.SERIF, Typeface.BOLD);
        return t;
    }

    /** Pill-shaped button. {@code stroke} transparent => solid fill button. */
    static TextView btn(Context c, CharSequence label, int fill, int textColor, int stroke) {
        TextView b = tv(c, label, 14.5f, textColor, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(11), dp(14), dp(11));
        // A transparent stroke color passes width 0, so shape() draws no border. Any other color
        // gets a 1.5dp border.
        b.setBackground(shape(fill, 24, stroke, stroke == Color.TRANSPARENT ? 0 : 1.5f));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    static TextView btnDark(Context c, CharSequence label) {
        return btn(c, label, BRICK, Color.WHITE, Color.TRANSPARENT);
    }

    static TextView btnLine(Context c, CharSequence label) {
        return btn(c, label, Color.WHITE, BRICK, BRICK);
    }

    static TextView btnGold(Context c, CharSequence label) {
        return btn(c, label, GOLD, 0xFF2A1A0C, Color.TRANSPARENT);
    }

    /** Selectable chip (toggle). */
    static TextView chip(Context c, CharSequence label, boolean on) {
        // On shows white text on brick; off shows brick text on white. The border is brick in both
        // states.
        TextView t = tv(c, label, 14, on ? Color.WHITE : BRICK, Typeface.BOLD);
        t.setPadding(dp(14), dp(7), dp(14), dp(7));
        t.setBackground(shape(on ? BRICK : Color.WHITE, 20, BRICK, 1.5f));
        t.setClickable(true);
        return t;
    }

    /**
     * Repeats chip()'s color logic for an existing view, so the two must change together. Each
     * call creates a new background drawable.
     */
    static void setChip(TextView t, boolean on) {
        t.setTextColor(on ? Color.WHITE : BRICK);
        t.setBackground(shape(on ? BRICK : Color.WHITE, 20, BRICK, 1.5f));
    }

    static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    static LinearLayout.LayoutParams lpw(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    static View space(Context c, int hDp) {
        View v = new View(c);
        // These params are replaced whenever a caller passes its own params to addView, as
        // SightScreen does with an 8dp-wide spacer.
        v.setLayoutParams(lp(1, dp(hDp)));
        return v;
    }

    /** Card-like container with rounded background and padding. */
    static LinearLayout card(Context c) {
        LinearLayout l = vbox(c);
        l.setPadding(dp(14), dp(12), dp(14), dp(12));
        l.setBackground(shape(Color.WHITE, 16, LINE, 1));
        return l;
    }

    /** Horizontal scroller wrapping {@code inner}. */
    static HorizontalScrollView hscroll(Context c, LinearLayout inner) {
        HorizontalScrollView sv = new HorizontalScrollView(c);
        sv.setHorizontalScrollBarEnabled(false);
        // Giving the inner row WRAP_CONTENT width lets it grow past the viewport so it can scroll.
        // The scrollbar is hidden.
        sv.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    /** Round map marker bitmap: colored disc with a text code. visited adds a check. */
    static Bitmap marker(String code, int color, int sizeDp, boolean visited) {
        // At density 3 with sizeDp 40, s = 120. That gives a shadow disc of radius 51 offset to
        // (61, 62), a white ring of radius 54, and a colored disc of radius 48.
        int s = dp(sizeDp);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x55000000);
        cv.drawCircle(s / 2f + 1, s / 2f + 2, s / 2f - dp(3), p);
        p.setColor(WHITE);
        cv.drawCircle(s / 2f, s / 2f, s / 2f - dp(2), p);
        p.setColor(color);
        cv.drawCircle(s / 2f, s / 2f, s / 2f - dp(4), p);
        p.setColor(WHITE);
        p.setTextSize(s * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative, so subtracting half of (ascent + descent) moves the baseline down
        // and centres the glyphs on the disc.
        cv.drawText(code, s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, p);
        if (visited) {
            // The badge sits in the top-right corner with radius 0.2·s. At s = 120, r = 24, the
            // centre is (95, 25) and the white halo radius is 27 at density 3.
            float r = s * 0.2f;
            p.setColor(WHITE);
            cv.drawCircle(s - r - 1, r + 1, r + dp(1), p);
            p.setColor(GREEN);
            cv.drawCircle(s - r - 1, r + 1, r, p);
            p.setColor(WHITE);
            p.setTextSize(r * 1.5f);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            Paint.FontMetrics fm2 = p.getFontMetrics();
            cv.drawText("✓", s - r - 1, r + 1 - (fm2.ascent + fm2.descent) / 2f, p);
        }
        return b;
    }

    /** Numbered marker. */
    static Bitmap numMarker(int num, int sizeDp) {
        int s = dp(sizeDp);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(WHITE);
        // A 1dp-inset white disc with a gold disc inset 3dp on top, leaving a thin white rim. The
        // number is drawn bold in decimal at half the bitmap size.
        cv.drawCircle(s / 2f, s / 2f, s / 2f - dp(1), p);
        p.setColor(GOLD);
        cv.drawCircle(s / 2f, s / 2f, s / 2f - dp(3), p);
        p.setColor(0xFF2A1A0C);
        p.setTextSize(s * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = p.getFontMetrics();
        cv.drawText(String.valueOf(num), s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, p);
        return b;
    }

    /** "Me" dot. */
    static Bitmap meDot(int sizeDp) {
        // A translucent blue halo fills the whole bitmap, then a white ring and a blue core are
        // drawn. At s = 60 the radii are 30, 18 and 13.8.
        int s = dp(sizeDp);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x552F6FED);
        cv.drawCircle(s / 2f, s / 2f, s / 2f, p);
        p.setColor(WHITE);
        cv.drawCircle(s / 2f, s / 2f, s * 0.3f, p);
        p.setColor(BLUE);
        cv.drawCircle(s / 2f, s / 2f, s * 0.23f, p);
        return b;
    }
}
