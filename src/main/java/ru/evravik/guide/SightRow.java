/*
 * Builds and fills the list card for one sight using a view holder. create builds the view tree
 * once and stores the holder in the wrapper's tag. bind takes a view made by create, fills in the
 * image, text, distance line and star, and sets the click handlers. The star toggles the favourite
 * in Store and then runs the optional refresh callback.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Карточка достопримечательности в списке (миниатюра, названия, расстояние, избранное). */
final class SightRow {
    private static class SightViewHolder {
        ImageView img; TextView title, sub, dist, star, done;
    }

    static View create(final Context c) {
        LinearLayout wrap = Ui.vbox(c);
        wrap.setPadding(0, 0, 0, Ui.dp(10));
        LinearLayout row = Ui.hbox(c);
        row.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(4), Ui.dp(8));
        row.setBackground(Ui.shape(Ui.WHITE, 14, Ui.LINE, 1));
        row.setClickable(true);
        final SightViewHolder h = new SightViewHolder();
        h.img = new ImageView(c);
        h.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        h.img.setBackground(Ui.shape(Ui.PAPER, 10, 0, 0));
        h.img.setClipToOutline(true);
        // The rounded outline clips the centre-cropped image to the same 10dp radius as its
        // background.
        h.img.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(10)); }});
        row.addView(h.img, Ui.lp(Ui.dp(84), Ui.dp(84)));
        LinearLayout txt = Ui.vbox(c); txt.setPadding(Ui.dp(12), 0, Ui.dp(4), 0);
        h.title = Ui.h(c, "", 16);
        h.sub = Ui.tv(c, "", 12.5f, Ui.MUTED, Typeface.NORMAL);
        h.dist = Ui.tv(c, "", 12.5f, Ui.BLUE, Typeface.BOLD);
        txt.addView(h.title); txt.addView(h.sub); txt.addView(h.dist);
        row.addView(txt, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        h.star = Ui.tv(c, "☆", 26, Ui.GOLD, Typeface.NORMAL); h.star.setGravity(Gravity.CENTER);
        h.star.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        row.addView(h.star, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrap.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // bind reads the holder back from this tag and casts it, so it only works on views
        // returned by create.
        wrap.setTag(h);
        return wrap;
    }

    static void bind(View wrap, final Data.Sight s, final MainActivity act, final Runnable refresh) {
        SightViewHolder h = (SightViewHolder) wrap.getTag();
        // An empty image name passes null to Img.load instead of a thumbnail path.
        Img.load(h.img, s.img.isEmpty() ? null : Img.t(s.img), 260);
        h.title.setText(s.title);
        h.sub.setText(s.catEmoji() + " " + s.catName() + (s.era.isEmpty() ? "" : " · " + s.era));
        String dl = Geo.distLabel(s.ll);
        h.dist.setText((Store.isVisited(s.id) ? "✓ Были здесь   " : "") + dl);
        // The line is hidden when there is neither a visited mark nor a distance label.
        h.dist.setVisibility(h.dist.getText().length() == 0 ? View.GONE : View.VISIBLE);
        setStar(h.star, Store.isFav(s.id));
        // Listeners are set again on every bind, so a reused card acts on the sight it currently
        // shows. Taps on the star go to the star; taps elsewhere on the row open the sight.
        h.star.setOnClickListener(v -> {
            boolean fav = Store.toggleFav(s.id);
            setStar(h.star, fav);
            if (refresh != null) refresh.run();
        });
        ((View) h.img.getParent()).setOnClickListener(v -> act.openSight(s.id));
    }

    static void setStar(TextView t, boolean on) { t.setText(on ? "★" : "☆"); }
}
