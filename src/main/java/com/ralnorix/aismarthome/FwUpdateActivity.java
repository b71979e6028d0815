/*
 * Shows the firmware update menu and opens FwUpdateDeviceActivity from either of its two entries.
 * onCreate locks portrait orientation, installs the toolbar with a back arrow, then pairs each id
 * in imageButtonID with the same index in textViewsID and attaches a click handler to both views.
 * Each handler stores 1 in the static FwUpdateDeviceActivity._FwSource before starting that
 * activity, so the choice is passed through that static field and not through the Intent, which
 * carries no extras.
 */
package com.ralnorix.aismarthome;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

public class FwUpdateActivity extends AppCompatActivity {

    /**
     * Parallel arrays: index i of each names views set up together, so textViewsID must be at
     * least as long as imageButtonID, whose length bounds the loop in onCreate.
     */
    private static final int[] textViewsID = {R.id.textView_FWUpdate_FromNET};
    private static final int[] imageButtonID = {R.id.channel_Button2};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fwupdate);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Appcompat init
            Toolbar mToolbar = findViewById(R.id.fwupdate_Toolbar);
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is expected to be non-null here because a toolbar was just
            // installed as the action bar.
            actionBar.setTitle(getString(R.string.basicSetting_fwupdate));
            actionBar.setDisplayHomeAsUpEnabled(true); // show back button

            int size = imageButtonID.length;
            for (int i = 0; i < size; i++) {
                TextViewsInit(i);
                ImageButtonInit(i);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The toolbar's back arrow arrives as android.R.id.home; finishing returns to the
            // previous screen, and every item is still passed on to the default handling below.
            if (item.getItemId() == android.R.id.home) {
                finish();  //close Activity
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

    private void TextViewsInit(int index) {
        try {
            TextView textView = findViewById(textViewsID[index]);
            // The tag holds the array index, but the click handler decides by view id instead.
            textView.setTag(index);
            textView.setOnClickListener(new TextView.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Only a matching id sets the source; the activity is started either way,
                        // leaving _FwSource at whatever value it already held.
                        if (v.getId() == R.id.textView_FWUpdate_FromNET) {
                            FwUpdateDeviceActivity._FwSource = 1;
                        }

                        Intent it = new Intent();
                        it.setClass(FwUpdateActivity.this, FwUpdateDeviceActivity.class);
                        startActivity(it);
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private void ImageButtonInit(int index) {
        try {
            ImageButton imgBtn = findViewById(imageButtonID[index]);
            imgBtn.setTag(index);
            imgBtn.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Same effect as the text entry: both entries select source 1 and open the
                        // same screen.
                        if (v.getId() == R.id.channel_Button2)
                            FwUpdateDeviceActivity._FwSource = 1;

                        Intent it = new Intent();
                        it.setClass(FwUpdateActivity.this, FwUpdateDeviceActivity.class);
                        startActivity(it);
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }
}
