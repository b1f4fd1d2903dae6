/*
 * A list row that sets a resource's title and description at once and fetches its icon from a URL
 * on a background thread. Each setIconImageUrl call cancels the cell's previous task before
 * starting a new one. As a result, a cell that a list reuses ends up with the icon of the last URL
 * it was given, not an older one that finished late.
 */
package com.lanrevel.magcast.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerix.badabebaibcebe.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One row of the resources list: icon, title and description.
 */
public class ResourceCell extends RelativeLayout {

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    /**
     * The most recent icon load, kept so the next URL can cancel it.
     */
    private IconLoadingTask iconLoadingTask;

    public ResourceCell(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.resource_cell, this);

        iconImageView = (ImageView) findViewById(R.id.iconImageView);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setDescription(String description) {
        descriptionTextView.setText(description);
    }

    /**
     * Loads the icon off the main thread; a reused cell drops the load it had started.
     */
    public void setIconImageUrl(String url) {
        if (iconLoadingTask != null) {
            // cancel(true) may interrupt the download. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so the old icon is not applied.
            iconLoadingTask.cancel(true);
        }
        iconLoadingTask = new IconLoadingTask();
        // The thread pool executor lets several cells load icons in parallel instead of queueing
        // behind each other on the serial default.
        iconLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private class IconLoadingTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // A malformed URL throws MalformedURLException, which is an IOException, so it is
                // handled like a network failure.
                InputStream is = new URL(urls[0]).openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, from a failed download or undecodable data, leaves whatever image the
            // view already had.
            if (bitmap != null && !isCancelled()) {
                iconImageView.setImageBitmap(bitmap);
            }
        }
    }
}
