/*
 * Shows the thumbnail of the last capture each time the page resumes. WearApiService keeps it in
 * the default shared preferences as a Base64 string, and the iris drawable is shown when no string
 * is stored.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;

/**
 * Wear page that shows the thumbnail of the phone's last capture, as WearApiService stored it.
 */
public class ReviewActivity extends Activity {

    private ImageView review;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        review = new ImageView(this);
        setContentView(review);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading in onResume rather than onCreate picks up a thumbnail stored while the page was
        // hidden.
        String data = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(WearApiService.PREF_THUMBNAIL_KEY_DATA, null);
        if (data == null) {
            review.setImageResource(R.drawable.ic_camera_iris);
        } else {
            byte[] thumbnail = Base64.decode(data, Base64.NO_WRAP);
            review.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        }
    }
}
