/*
 * Lets the user view and change a device's network mode, DHCP or static IP, over the command
 * tunnel held in MainActivity._Tunnel. On each resume a worker started through Tools.SafeThread
 * sends command 2092 and records in isSTATIC_Mode whether the reply's mode is above zero. Its
 * PostProcessorUI then fills a two-entry spinner and selects the matching entry. The spinner
 * listener keeps isSTATIC_Mode and the visibility of the address panels in step with the user's
 * choice. The menu's setting action reads that same flag to decide what SetNetWork sends as
 * command 2094, so the flag is the one piece of state shared by the worker, the listener and the
 * menu handler.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

public class NetworkModeActivity extends AppCompatActivity {

/////////////////////////////////////////////////////////////////////
//declaration of ui
    LinearLayout panelTitle_NetInfo;
    /**
     * Holds the three address fields; it is visible only while the spinner is on its static entry.
     */
    LinearLayout panel_NetInfo;
    /**
     * These fields are read only when isSTATIC_Mode is true at send time; in DHCP mode their text
     * is ignored and empty strings are sent instead.
     */
    EditText edit_IpAddress;
    EditText edit_NetMask;
    EditText edit_GW;

/////////////////////////////////////////////////////////////////////
//declaration of Data
    private boolean isSTATIC_Mode = false;

/////////////////////////////////////////////////////////////////////
//Override methods
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Any failure during setup, such as a missing view or a null action bar, goes to
        // Tools.ExceptionMsgPrintOut instead of propagating. The anonymous class is declared
        // inside this method, so its Class object carries the enclosing method.
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_networkmode);
            Toolbar toolbar=findViewById(R.id.networkModeToolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar=getSupportActionBar();
            actionBar.setTitle(getString(R.string.setNetwork_Title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            ////////////////////////////
            panelTitle_NetInfo=findViewById(R.id.panelTitle_NetInfo);
            panel_NetInfo=findViewById(R.id.panelNetInfo);
            edit_IpAddress=findViewById(R.id.editText_ipAddress);
            edit_NetMask=findViewById(R.id.editText_Mask);
            edit_GW=findViewById(R.id.editText_GW);

            TextView netMode=findViewById(R.id.textView_NetMode);
            // The label is the title followed by a colon and a space, e.g. a title of "Network"
            // gives "Network: ".
            netMode.setText(String.format("%s: ",getString(R.string.setNetwork_Title)));
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    @Override
    public void onBackPressed(){
        try{
            // Closes the screen directly, so leaving by back never sends any settings.
            finish();
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    @Override
    protected void onResume(){
        try{
            super.onResume();
            //hide the soft keyboard when entering the activity
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The waiting dialog opened here is closed in PostProcessorUI, not in Processor.
            Tools.ShowWaitingDialog(this,"",getString(R.string.loading));
            new Tools.SafeThread(this,new Object(){}.getClass().getName()){
                @Override
                public void Processor() {
                    try{
                        //query network mode
                        if(MainActivity._Tunnel!=null){
                            // A zero-filled 36-byte buffer is sent as the request body, and the
                            // variable is then rebound to whatever the tunnel returns.
                            byte[] output=new byte[36];
                            output=MainActivity._Tunnel.SendCommandAndWaitResp
                                    (
                                            0,
                                            2092,
                                            output,
                                            3000

                                    );
                            CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp msgAVIoctrlGetCameraNetStatusResp=new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(output);
                            // mode is read through the class rather than the new instance, so it
                            // holds whatever the constructor stored in that static field; any
                            // value above zero counts as static IP.
                            isSTATIC_Mode=CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.mode>0;
                        }
                    }catch (Exception ex){
                        Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                    }
                }
                @SuppressLint("SetTextI18n")
                @Override
                public void PostProcessorUI() {
                    Tools.CloseWaitingDialog();
                    String[] NetWorkMethode=new String[]{"DHCP","STATIC IP"};
                    // Position 0 is DHCP and position 1 is static IP; the listener and
                    // setSelection below both rely on this order.
                    ArrayAdapter arrayAdapter=new ArrayAdapter<>( NetworkModeActivity.this,android.R.layout.simple_spinner_dropdown_item,NetWorkMethode);
                    Spinner mySpinner=findViewById(R.id.spinnerNetMode);
                    mySpinner.setAdapter(arrayAdapter);
                    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try{
                                // Position 0 hides both address panels; every other position,
                                // which here can only be 1, shows them. The flag set in either
                                // branch is what the menu action later sends.
                                switch (i){
                                    case 0:{
                                        isSTATIC_Mode=false;
                                        panelTitle_NetInfo.setVisibility(View.GONE);
                                        panel_NetInfo.setVisibility(View.GONE);
                                        break;
                                    }
                                    default:{
                                        isSTATIC_Mode=true;
                                        panelTitle_NetInfo.setVisibility(View.VISIBLE);
                                        panel_NetInfo.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }
                            }catch (Exception ex){
                                Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    // The initial selection is taken from isSTATIC_Mode, so it reflects the device
                    // only if Processor has already stored the reply. Selecting 1 runs the
                    // listener, which reveals the address panels.
                    mySpinner.setSelection(isSTATIC_Mode?1:0);
                }
            }.start();
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        try{
            getMenuInflater().inflate(R.menu.menu_netmode,menu);
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        try{
            switch (item.getItemId()){
                case android.R.id.home:{
                    finish();
                    break;
                }
                case R.id.action_NetMode_setting:{
                    //send the parameters to device
                    int mode=0;
                    String ip="";
                    String gw="";
                    String mask="";
                    if(isSTATIC_Mode){
                        mode=1;
                        ip=edit_IpAddress.getText().toString();
                        gw=edit_GW.getText().toString();
                        mask=edit_NetMask.getText().toString();
                    }
                    SetNetWork(mode, ip, gw, mask);
                }
            }
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
        return super.onOptionsItemSelected(item);
    }

/////////////////////////////////////////////////////////////////////
//regular methods
    private void SetNetWork(int mode, String ip, String gw, String mask){
        try{
            if(MainActivity._Tunnel!=null){
                // The strings are turned into bytes with the platform default charset, and
                // parseContent then packs them together with the mode into one request.
                byte[] inputFinally=CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraNetStatusReq.parseContent(mode,ip.getBytes(),gw.getBytes(),mask.getBytes());
                byte[] resp=MainActivity._Tunnel.SendCommandAndWaitResp(0,2094,inputFinally,3000);
                CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraNetStatusResp setCameraNetStatusResp=new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraNetStatusResp(resp);
                // result is read from the class, as in the query path. A value of 0 shows the
                // success toast and any other value shows the failure toast, and both outcomes
                // close the screen. With no tunnel neither toast appears and the screen stays
                // open.
                if(CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraNetStatusResp.result==0){
                    //show the success toast and close the activity
                    Toast.makeText(this,getString(R.string.network_Setting_success),Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    //show the fail toast and close the activity
                    Toast.makeText(this,getString(R.string.network_Setting_fail),Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

}
