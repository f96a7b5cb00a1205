/*
 * Screen shown after media was taken or picked. It shows CommonData.taken_photo as its background
 * and offers two ways on, CategorySelectorActivity or MissionSelectorActivity, each started on top
 * of this screen so that back returns here. onCreate stores the instance in the static field fa,
 * so other code can reach it directly.
 */
package com.renrivik.fernfahrer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * After a photo or video was taken or picked: post it into categories or into missions.
 */
public class ContentSelectorActivity extends AppCompatActivity {
    public static Activity fa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_selector);
        // fa holds the most recently created instance and is never cleared here, so it can still
        // refer to this activity after it has finished.
        fa = this;
        init_toolbar();

        ((ImageView) findViewById(R.id.bg_image)).setImageBitmap(CommonData.taken_photo);

        findViewById(R.id.select_category).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ContentSelectorActivity.this, CategorySelectorActivity.class));
            }
        });
        findViewById(R.id.select_mission).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ContentSelectorActivity.this, MissionSelectorActivity.class));
            }
        });
    }

    void init_toolbar() {
        Display display = getWindowManager().getDefaultDisplay();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getText(R.string.content_selector_title));
        toolbar_title.getLayoutParams().width = display.getWidth();
        // Same 640:88 ratio as the other toolbars: a 720 px wide screen gives 720*88/640 = 99 px.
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
