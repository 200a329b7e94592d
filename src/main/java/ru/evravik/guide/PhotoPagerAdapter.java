/*
 * Adapter that gives each image key a full-size ImageView, for use as a pager or list of photos.
 * The crop flag picks CENTER_CROP or FIT_CENTER for every page. An optional Click gets the
 * position of the tapped page. The list is held as passed, and its size is the item count.
 */
package ru.evravik.guide;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class PhotoPagerAdapter extends RecyclerView.Adapter<PhotoPagerAdapter.VH> {
    interface Click { void on(int position); }
    static class VH extends RecyclerView.ViewHolder {
        final ImageView iv;
        VH(ImageView v) { super(v); iv = v; }
    }

    private final List<String> keys;
    private final Click click;
    private final boolean crop;

    PhotoPagerAdapter(List<String> keys, boolean crop, Click click) {
        this.keys = keys;
        this.crop = crop;
        this.click = click;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView iv = new ImageView(parent.getContext());
        iv.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The dark fill shows wherever the image does not cover the view, such as letterbox bands
        // under FIT_CENTER.
        iv.setBackgroundColor(0xFF222222);
        return new VH(iv);
    }

    @Override
    public void onBindViewHolder(VH h, int i) {
        Img.load(h.iv, Img.p(keys.get(i)), 1000);
        // Holders are reused across positions, so the listener is set or cleared on every bind,
        // and the position passed is the one bound here.
        if (click != null) h.iv.setOnClickListener(v -> click.on(i));
        else h.iv.setOnClickListener(null);
    }

    @Override
    public int getItemCount() { return keys.size(); }
}
