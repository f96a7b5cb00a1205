/*
 * Shows CommonData.ZOOMED_IMAGE through a Matrix that the gesture handlers change in place. The
 * scale detector scales the matrix around the pinch focus, and one-finger moves translate it.
 * scale tracks the total zoom, so zoom can be held between 1 and 5 and panning only works while
 * zoomed in.
 */
package com.renrivik.fernfahrer;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * The photo of the detail screen (CommonData.ZOOMED_IMAGE) full screen; two fingers zoom it,
 * one finger moves it.
 */
public class Image2ZoomActivity extends AppCompatActivity {
    Matrix matrix = new Matrix();
    /**
     * The product of all factors applied so far; it always stays within 1 to 5.
     */
    float scale = 1f;
    float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image2_zoom);

        final ImageView zoom_image = (ImageView) findViewById(R.id.zoom_image);
        zoom_image.setImageBitmap(CommonData.ZOOMED_IMAGE);

        final ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The factor is chosen so the new total stays within 1 to 5: at scale 4 with a raw
                // factor of 1.5, 6 is clamped to 5 and the applied factor is 5/4 = 1.25.
                float factor = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                zoom_image.setImageMatrix(matrix);
                return true;
            }
        });

        zoom_image.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Panning is skipped during a pinch and at scale 1.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    zoom_image.setImageMatrix(matrix);
                }
                // The last position is updated on every event, including the down event, so each
                // move is measured from the finger's previous spot.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        });
    }
}
