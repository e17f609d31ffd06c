/*
 * Shows a single image, given as a path in the launching intent, in full screen with an optional
 * custom title. The action bar starts hidden in afterView, and each tap on the image toggles it,
 * with isHidingActionBar tracking the current state. That flag is saved and restored across
 * recreation. Glide loads the image, and a progress indicator stays visible until the load either
 * succeeds or fails.
 */
package com.pelrelix.shok;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.pelrelix.widget.ExAQuery;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class PreviewWallPostActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys that callers use to pass the image location and the title.
     */
    public static final String IMAGE_PATH = "image_path";
    public static final String TITLE = "title";
    public static final String HIDING_ACTION_BAR_KEY = "showing";
    private ExAQuery aqBar;
    /**
     * Must match the bar's real visibility, because onClick decides between show and hide from
     * this flag alone.
     */
    private boolean isHidingActionBar;

    @Override
    int layoutId() {
        return R.layout.activity_preview_wall_post;
    }

    @Override
    protected View getActionBarView() {
        View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
        aqBar = new ExAQuery(actionbarView);
        aqBar.id(R.id.imgBack).visible();
        aqBar.id(R.id.llBack).clicked(this);
        aqBar.id(R.id.tvTitle).text(R.string.shok_tournament);
        return actionbarView;
    }

    @Override protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HIDING_ACTION_BAR_KEY, isHidingActionBar);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag saved in onSaveInstanceState under the same key, so the next tap
        // toggles from the state the user left.
        isHidingActionBar = savedInstanceState.getBoolean(HIDING_ACTION_BAR_KEY);
    }

    @Override protected void init(final Bundle savedInstanceState) {
        aq.id(R.id.imgPreview).clicked(this);
        // Either extra may be missing; TextUtils.isEmpty treats null as empty, so a missing title
        // keeps the default tournament title and a missing path loads nothing.
        String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        String title = getIntent().getStringExtra(TITLE);
        if (!TextUtils.isEmpty(title)) {
            aqBar.id(R.id.tvTitle).text(title);
        }

        if (!TextUtils.isEmpty(imagePath)) {
            // The spinner is hidden again in both listener callbacks, so it disappears whether the
            // load succeeds or fails.
            aq.id(R.id.progressImageLoading).visible();
            GlideApp.with(getActivityContext())
                .load(imagePath)
                .placeholder(R.drawable.default_img)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target<Drawable> target,
                        final boolean isFirstResource) {
                        aq.id(R.id.progressImageLoading).invisible();
                        // Returning false lets Glide go on with its default handling of the
                        // failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target,
                        final DataSource dataSource, final boolean isFirstResource) {
                        aq.id(R.id.progressImageLoading).invisible();
                        // Returning false lets Glide set the loaded drawable into the ImageView
                        // itself.
                        return false;
                    }
                })
                .into(aq.id(R.id.imgPreview).getImageView());
        }
    }

    @Override protected void afterView() {
        // Starts hidden, so the first tap on the image shows the bar.
        isHidingActionBar = true;
        getSupportActionBar().hide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;

            case R.id.imgPreview:
                if (isHidingActionBar) {
                    getSupportActionBar().show();
                } else {
                    getSupportActionBar().hide();
                }
                // Flipped only after acting, so the flag now describes the bar's new state.
                isHidingActionBar = !isHidingActionBar;
                break;
        }
    }
}
