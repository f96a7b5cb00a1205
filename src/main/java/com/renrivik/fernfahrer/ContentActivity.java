/*
 * Shows a text page whose title and HTML body come from CommonData.CONTENT_TITLE and CONTENT_HTML,
 * so a caller must set both before starting it. onCreate sets the layout, builds the toolbar with
 * a back arrow, renders the HTML with tappable links, and shows the closing button only when
 * CONTENT_BUTTON_VISIBLE is true. The button and the back arrow both just finish the activity.
 */
package com.renrivik.fernfahrer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A page of text (about, FAQ, terms): CommonData.CONTENT_TITLE over CommonData.CONTENT_HTML.
 */
public class ContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // init_toolbar has to run after setContentView because it looks up views in that layout.
        init_toolbar();

        TextView content_text = (TextView) findViewById(R.id.content_text);
        content_text.setText(Html.fromHtml(CommonData.CONTENT_HTML));
        // Without LinkMovementMethod, links in the HTML would be drawn but would not respond to
        // taps.
        content_text.setMovementMethod(LinkMovementMethod.getInstance());

        TextView content_button = (TextView) findViewById(R.id.content_button);
        content_button.setVisibility(CommonData.CONTENT_BUTTON_VISIBLE ? View.VISIBLE : View.GONE);
        content_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    void init_toolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The empty title keeps the action bar from drawing its own title; the centred
        // toolbar_title view shows it instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(CommonData.CONTENT_TITLE);
        toolbar_title.getLayoutParams().width = display.getWidth();
        // The title bar keeps a 640:88 width-to-height ratio: a 1080 px wide screen gives
        // 1080*88/640 = 148.5, which integer division truncates to 148 px.
        toolbar_title.getLayoutParams().height = (display.getWidth() * 88) / 640;

        ImageView toolbar_menu = (ImageView) findViewById(R.id.toolbar_menu);
        toolbar_menu.setImageResource(R.drawable.icon_back);
        toolbar_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
