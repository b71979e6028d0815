/*
 * Shows the schedule entry screen: a portrait-locked page with a titled toolbar and two controls,
 * a text and an image button, that both open WeeklyActivity. The toolbar's up arrow closes the
 * screen through onOptionsItemSelected. The setup code and each click handler catch their own
 * exceptions and hand them to Tools.ExceptionMsgPrintOut, so a failure is logged instead of ending
 * the activity.
 */
package com.ralnorix.aismarthome;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

public class ScheduleFrontActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            // The layout has to be set before the findViewById calls below, otherwise every lookup
            // returns null.
            setContentView(R.layout.activity_schedule_front);
            // 只允許直向秀圖
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // 設置toolbar 标题
            Toolbar toolbar = findViewById(R.id.sfToolbar);
            // Installing the toolbar here is what lets getSupportActionBar return it; the null
            // check skips the title and the up arrow if no bar is present.
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The title string is wrapped in an inline font tag, so the toolbar text is drawn
                // in the light gray #DDDDDD.
                actionBar.setTitle(Html.fromHtml("<font color='#DDDDDD'>" +
                        getResources().getString(R.string.title_activity_Schedule_Front) + " </font>"));
                // 0. 显示返回图标
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The text and the image button get the same kind of listener, so tapping either one
            // opens the weekly setting screen.
            TextView GOSetting_TV =  findViewById(R.id.textView_GOSetting);
            GOSetting_TV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(ScheduleFrontActivity.this,
                                WeeklyActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
                    }
                }
            });
            ImageButton btn_GOSetting = findViewById(R.id.btn_GOSetting);
            btn_GOSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(ScheduleFrontActivity.this,
                                WeeklyActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
                    }
                }
            });

        } catch (Exception e) {
            // Any failure while building the screen, such as a missing view, is logged, and the
            // activity stays open with whatever was set up before the exception.
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home: // 左上角icon的點選事件
                    // Home is the up arrow enabled in onCreate; finishing returns to the previous
                    // screen, and the call still falls through to the superclass.
                    finish();
                    break;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

}
