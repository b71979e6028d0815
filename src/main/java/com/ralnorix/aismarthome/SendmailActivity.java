/*
 * Collects a support request: the user picks a product and an issue from two spinners, types an
 * address and a description, and taps send. sendEmail packs these into a mail intent and shows an
 * app chooser. Once the chooser starts, the form is emptied and hidden, leaving only a thank-you
 * message in the page title. If no app can take the intent, a toast appears and the form stays as
 * it was.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SendmailActivity extends Activity {
    /**
     * Form widgets are each looked up once in onCreate; sendEmail reads the inputs and later hides
     * all of them together.
     */
    private Spinner prodspinner;
    private Spinner issuespinner;
    private EditText description;
    private EditText emailaddr;
    private TextView page_title;
    private TextView emailaddr_text;
    private TextView descript_text;
    private TextView issue_text;
    private TextView product_text;
    private View prodSpinner_view;
    private View issueSpinner_view;
    private Button sendBtn;
    private ImageView arrow_icon1;
    private ImageView arrow_icon2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmail_viewer);
        description = findViewById(R.id.description_edit_text);
        emailaddr = findViewById(R.id.email_edit_text);
        prodspinner = this.findViewById(R.id.prodspinner);
        issuespinner = this.findViewById(R.id.issuespinner);
        page_title = this.findViewById(R.id.page_title);
        emailaddr_text = this.findViewById(R.id.emailaddr_text);
        descript_text = this.findViewById(R.id.descript_text);
        issue_text = this.findViewById(R.id.issue_text);
        product_text = this.findViewById(R.id.product_text);
        prodSpinner_view = this.findViewById(R.id.prodviews);
        issueSpinner_view = this.findViewById(R.id.issueviews);


        // Spinner entries come from string array resources and are drawn with the shared
        // spinner_item row layout; the selected texts later form the mail subject.
        ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this, R.array.product_arrays,R.layout.spinner_item);
        prodspinner.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapter2=ArrayAdapter.createFromResource(this, R.array.issue_arrays,R.layout.spinner_item);
        issuespinner.setAdapter(adapter2);

        sendBtn = this.findViewById(R.id.sendEmail);
        sendBtn.setOnClickListener( new Button.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // sendEmail clears the inputs once a mail client was
                                            // offered; with none found the typed text stays.
                                            sendEmail();
                                        }
                                    }
        );

    }

    protected void sendEmail(){
        // The subject joins the two spinner choices with a colon, so product "Camera" and issue
        // "Setup" give "Camera:Setup".
        String subject = String.format("%s"+":"+"%s", prodspinner.getSelectedItem(), issuespinner.getSelectedItem()) ;
        // The user's address is copied in, so support can reply to it
        String[] sendemail_addr = {emailaddr.getText().toString()};
        String[] send_to_support={"support@vendor.example"};
        // ACTION_SEND with the message/rfc822 type asks for apps that handle mail messages; the
        // support address goes in as recipient, the user's address as CC and the description as
        // body text.
        Intent email_intent = new Intent(android.content.Intent.ACTION_SEND,Uri.parse("mailto:"));
        email_intent.setType("message/rfc822");

        email_intent.putExtra(Intent.EXTRA_EMAIL, send_to_support);
        email_intent.putExtra(Intent.EXTRA_CC, sendemail_addr);
        email_intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        email_intent.putExtra(Intent.EXTRA_TEXT,description.getText().toString());
        try {
            // The chooser lets the user pick the mail app; the form reset below runs as soon as
            // the chooser has been started, not after the mail has actually been sent.
            startActivity(Intent.createChooser(email_intent, "Choose an email client from..."));
            description.setText("");
            emailaddr.setText("");
            page_title.setText("Thanks you for sending your email, we will review it and replay soon.");
            // The spinners are set GONE so their space collapses, while the other widgets turn
            // INVISIBLE and keep their place in the layout.
            prodspinner.setVisibility(View.GONE);
            issuespinner.setVisibility(View.GONE);
            emailaddr_text.setVisibility(View.INVISIBLE);
            descript_text.setVisibility(View.INVISIBLE);
            description.setVisibility(View.INVISIBLE);
            emailaddr.setVisibility(View.INVISIBLE);
            sendBtn.setVisibility(View.INVISIBLE);
            issue_text.setVisibility(View.INVISIBLE);
            product_text.setVisibility(View.INVISIBLE);
            prodSpinner_view.setVisibility(View.INVISIBLE);
            issueSpinner_view.setVisibility(View.INVISIBLE);
        } catch (android.content.ActivityNotFoundException ex) {
               // This is reached when no activity can take the intent; the fields are not touched,
               // so the user can try again.
               Toast.makeText(this, "Error:No email client installed.",Toast.LENGTH_LONG).show();
        }

    }
}
