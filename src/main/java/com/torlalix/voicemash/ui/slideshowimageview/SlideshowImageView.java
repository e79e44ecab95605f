/*
 * Cycles through image URLs with Glide cross-fades. A single Runnable both shows the next image
 * and re-posts itself, and attach and detach start and stop it.
 */
package com.torlalix.voicemash.ui.slideshowimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

/** Shows its images in turn, one every few seconds, while attached to a window. */
public class SlideshowImageView extends AppCompatImageView {
    private static final long INTERVAL_MS = 5000;
    private final List<String> urls = new ArrayList<>();
    private int index = -1;
    private final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            // Removes any pending copy first, so addImages and onAttachedToWindow cannot leave two
            // timers running.
            removeCallbacks(this);
            if (urls.isEmpty()) return;
            // Wraps around: with 3 URLs, index 2 goes to 0, and the first run moves from -1 to 0.
            index = (index + 1) % urls.size();
            Glide.with(SlideshowImageView.this).load(urls.get(index)).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(SlideshowImageView.this);
            // A single image gets no timer, and a detached view does not re-post.
            if (urls.size() > 1 && isAttachedToWindow()) postDelayed(this, INTERVAL_MS);
        }
    };

    public SlideshowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addImages(List<String> imageUrls) {
        urls.addAll(imageUrls);
        // Only the first call shows an image at once; later calls just extend the list.
        if (index < 0) showNext.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes after an interval, with the current image kept.
        if (urls.size() > 1) postDelayed(showNext, INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(showNext);
        super.onDetachedFromWindow();
    }
}
