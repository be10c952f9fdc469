/*
 * Builds an alert dialog with a vertical layout holding a spinner above a five-star rating bar.
 * The caller hides the spinner or preselects stars, then reads the stars through getRatingBar.
 */
package com.belbezo.drivernewromnicon;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;

/**
 * An alert dialog whose view holds a progress bar and a rating bar of five stars.
 */
public class MyDialog {

    public static class Builder extends AlertDialog.Builder {
        private final ProgressBar progressBar;
        private final RatingBar ratingBar;

        public Builder(Context context) {
            super(context);
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            progressBar = new ProgressBar(context);
            ratingBar = new RatingBar(context);
            // With 5 stars and a step of 1, the bar only yields whole values from 0 to 5.
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            view.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setView(view);
        }

        /**
         * showProgress and setRating return this builder, but AlertDialog.Builder's own setters
         * return the base type. These two must therefore come before those setters in a chained
         * call. GONE also frees the spinner's space.
         */
        public Builder showProgress(boolean show) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            return this;
        }

        public Builder setRating(int rating) {
            ratingBar.setRating(rating);
            return this;
        }

        public RatingBar getRatingBar() {
            return ratingBar;
        }
    }
}
