/*
 * Support menu with three targets, each reachable by its icon or its label: the FAQ screen, a
 * website opened through ACTION_VIEW, and the mail screen.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class SupportActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_viewer);

    }

    public void onSupportButtonClicked(View v) {
        Intent i = new Intent();
        // Both intents are built on every click, but websiteIntent is only used by the website
        // case.
        Intent websiteIntent=new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.support-site.example"));

        // Icon and label share a case, so either opens the same target; any other view id matches
        // no case and does nothing.
        switch (v.getId()) {
            case R.id.iconfaqs:
            case R.id.txtfaqs:
                i.setClass(this, FAQActivity.class);
                startActivity(i);
                break;
            case R.id.iconwebsite:
            case R.id.txtwebsite:
                startActivity(websiteIntent);
                break;
            case R.id.iconemail:
            case R.id.txtemail:
                i.setClass(this, SendmailActivity.class);
                startActivity(i);
                break;
        }
    }
}
