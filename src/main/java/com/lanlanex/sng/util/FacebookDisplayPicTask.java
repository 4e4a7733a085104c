/*
 * Runs as an AsyncTask started with the picture URL as first argument: doInBackground downloads,
 * decodes, scales and writes off the UI thread, and onPostExecute hands its fbid or null to the
 * delegate on the UI thread. Only the first URL is used.
 */
package com.lanlanex.sng.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * Downloads a Facebook profile picture, scales it to the size asked for and writes it to a file,
 * then hands the fbid to the delegate (null when the picture could not be had).
 */
public class FacebookDisplayPicTask extends AsyncTask<String, Void, String> {

    public interface DisplayPicDelegate {
        void onPostExecute(String fbid);
    }

    public static class DisplayPicParams {
        final String fbid;
        final String path;
        final int width;
        final int height;
        final DisplayPicDelegate delegate;

        public DisplayPicParams(String fbid, String path, int width, int height, DisplayPicDelegate delegate) {
            this.fbid = fbid;
            this.path = path;
            this.width = width;
            this.height = height;
            this.delegate = delegate;
        }
    }

    private final DisplayPicParams params;

    public FacebookDisplayPicTask(DisplayPicParams params) {
        this.params = params;
    }

    @Override
    protected String doInBackground(String... urls) {
        // The stream is closed on every path, including failures.
        try (InputStream in = new URL(urls[0]).openStream()) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data that is not an image, which ends the task with
            // null.
            if (picture == null) {
                Log.w("FacebookDisplayPic", "No picture at " + urls[0]);
                return null;
            }
            // Scaled to exactly width by height without keeping the aspect ratio; the true flag
            // asks for filtering.
            Bitmap scaled = Bitmap.createScaledBitmap(picture, params.width, params.height, true);
            try (OutputStream out = new FileOutputStream(params.path)) {
                // PNG is lossless, so the quality of 100 has no effect.
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return params.fbid;
        } catch (IOException e) {
            Log.w("FacebookDisplayPic", "Failed to fetch " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String fbid) {
        // Called with null too, so the delegate must handle a missing picture.
        params.delegate.onPostExecute(fbid);
    }
}
