/*
 * Plays one video stream whose address joins the media root with the stream path. A
 * MediaController anchored to the VideoView gives the user play, pause and seeking.
 */
package com.renrivik.fernfahrer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the video detail screen (CommonData.VIDEOSTREAM_URL, under the media root).
 */
public class VideoStreamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_stream);

        String url = CommonData.IMAGE_ROOT_URL + CommonData.VIDEOSTREAM_URL;
        Log.i(CommonData.TAG, "Stream: " + url);
        VideoView video_view = (VideoView) findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video_view);
        video_view.setMediaController(controller);
        // start() may be called before the stream is prepared; VideoView begins playing once it is
        // ready.
        video_view.setVideoURI(Uri.parse(url));
        video_view.start();
    }
}
