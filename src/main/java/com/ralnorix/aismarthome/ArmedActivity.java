/*
 * Shows a toolbar with a back arrow and four channel image buttons. Each button opens
 * CameraSettingActivity.
 */
package com.ralnorix.aismarthome;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

// Arming screen.
public class ArmedActivity extends AppCompatActivity {
    /**
     * The position of an ID in this array becomes its button's index and tag. The array's length
     * decides how many buttons onCreate wires, so every ID must exist in activity_armed.
     */
    private static final int[] imageButtonID = {
            R.id.channel_Button1, R.id.channel_Button2, R.id.channel_Button3, R.id.channel_Button4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_armed);

            Toolbar actionToolbar = findViewById(R.id.armedToolbar);
            setSupportActionBar(actionToolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(Html.fromHtml(
                    "<font color='#DDDDDD'>" + getResources().getString(R.string.back_name) + " </font>"));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // ImageButtonInit catches its own exceptions, so a button missing from the layout is
            // logged and the buttons after it are still wired.
            for ( int i=0; i<imageButtonID.length; i++ ) {
                ImageButtonInit(i);
            }


        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    private void ImageButtonInit(int index) {
        try {
            // findViewById returns null for an ID missing from the layout, and the setTag call
            // that follows then throws into the catch below.
            final ImageButton imageButton = findViewById(imageButtonID[index]);
            // The index is stored as a boxed Integer, which the click handler casts back.
            imageButton.setTag(index);
            imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ((Integer) v.getTag()).intValue();
                                // The intent carries no extras, so every channel button starts
                                // CameraSettingActivity the same way.
                                Intent intent = new Intent(ArmedActivity.this, CameraSettingActivity.class);
                                ArmedActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }
                    }
            );

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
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
                case android.R.id.home:
                    // The toolbar's up arrow closes the screen.
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        // super is called even after home has been handled here.
        return super.onOptionsItemSelected(item);
    }
}
