/*
 * Shows the firmware versions of one RX unit and four TX units and lets the user start a firmware
 * upgrade on any of them, with the firmware taken from an SD card or a server as chosen by the
 * static _FwSource. On resume a background request over MainActivity._Tunnel fetches availability
 * bits and version strings once per activity instance and caches them in _FwInfoData. The UI step
 * then copies them into per-unit fields and fills five rows through AllControlInit. One 0 to 4
 * index is shared by the three parallel id arrays, the view tags and the device type sent with the
 * upgrade request. Tapping a row's text or button highlights it through SelectedCell and asks for
 * confirmation when an upgrade is available. SetFWUpdate then sends the upgrade request and opens
 * the progress dialog on the main screen.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

import org.json.JSONObject;

/**
 * Per-unit state lives in separate fields named by unit, so the switches in AllControlInit,
 * SetFWUpdate and ClickListener map index 0 to RX and indexes 1 to 4 to TX1 to TX4 case by case.
 */
public class FwUpdateDeviceActivity extends AppCompatActivity {

  // Customize variable
  private ClickListener clickListener = new ClickListener();
  /**
   * The three id arrays are parallel: entry i of each belongs to the same row, and i is also the
   * tag AllControlInit stores and the device type SetFWUpdate sends. All three must keep the same
   * length and order, since the loop in onResume walks textViewsID.length rows and indexes the
   * other two arrays with the same i.
   */
  private final static int[] linearLayOutsID = { R.id.lL_FWUpdate_RX, R.id.lL_FWUpdate_TX1, R.id.lL_FWUpdate_TX2, R.id.lL_FWUpdate_TX3, R.id.lL_FWUpdate_TX4 };
  private final static int[] textViewsID = { R.id.tV_FWUpdate_RX, R.id.tV_FWUpdate_TX1, R.id.tV_FWUpdate_TX2, R.id.tV_FWUpdate_TX3, R.id.tV_FWUpdate_TX4 };
  private final static int[] imageButtonsID = { R.id.iB_FWUpdate_RX, R.id.iB_FWUpdate_TX1, R.id.iB_FWUpdate_TX2, R.id.iB_FWUpdate_TX3, R.id.iB_FWUpdate_TX4 };
  /**
   * Static, so it is set before this activity starts and is shared by every instance. The title
   * treats any value above 0 as the server, while the failure dialogs in onResume handle only
   * exactly 0 or exactly 1.
   */
  public static int _FwSource = 0;  // 韌體來源讀取 0:sd卡  1:server

  /**
   * An enable flag means that TX reported a non-empty version. The flags are cleared in onCreate
   * and only ever set to true in PostProcessorUI. RX has no such flag, because its row is always
   * treated as present.
   */
  private boolean isTX1_Enable, isTX2_Enable, isTX3_Enable, isTX4_Enable;
  /**
   * Taken from the BitList bits of the query response; they decide whether a tap offers the
   * upgrade or shows the already message.
   */
  private boolean isRX_Available, isTX1_Available, isTX2_Available, isTX3_Available, isTX4_Available;
  /**
   * Trimmed version strings from the response. An empty TX version marks that TX as not connected,
   * and its row then shows the not connected text.
   */
  private String RX_Version, TX1_Version, TX2_Version, TX3_Version, TX4_Version;
  /**
   * Cached query result, built once per activity instance and reused on every later onResume, so
   * returning to this screen does not repeat the request. Its keys are status, RX_isAvailable,
   * TX1_isAvailable to TX4_isAvailable, and RX_Ver to TX4_Ver.
   */
  private JSONObject _FwInfoData = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_fwupdate_device);
      // With the orientation fixed, rotating the device does not recreate the activity, so this
      // instance and its cached _FwInfoData are kept.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      Toolbar myToolbar = findViewById(R.id.fwupdate_device_Toolbar);
      setSupportActionBar(myToolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
        // Any positive source value picks the server title; 0 and negative values pick the SD card
        // title.
        if (_FwSource > 0)
        {
          actionBar.setTitle(getString(R.string.fwupdate_server));
        }
        else
        {
          actionBar.setTitle(getString(R.string.fwupdate_sd));
        }
        // Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
      }

      // initial variable
      isTX1_Enable = false;
      isTX2_Enable = false;
      isTX3_Enable = false;
      isTX4_Enable = false;

      // These defaults match the fallback values PostProcessorUI passes to optBoolean and
      // optString, so a key missing from _FwInfoData leaves the same state as before the query.
      isRX_Available = false;
      isTX1_Available = false;
      isTX2_Available = false;
      isTX3_Available = false;
      isTX4_Available = false;

      RX_Version = "";
      TX1_Version = "";
      TX2_Version = "";
      TX3_Version = "";
      TX4_Version = "";

    }
    catch (Exception e)
    {
      // Each new Object(){} is a distinct anonymous class declared inside the enclosing method, so
      // the class passed along is tied to this catch site. Every catch in this file uses the same
      // pattern.
      Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    }
  }

  @Override
  protected void onResume()
  {
    try {
      super.onResume();

      // The waiting dialog stays up until PostProcessorUI closes it. This also happens on resumes
      // that reuse the cached data and send no request.
      Tools.ShowWaitingDialog(this, "", getString(R.string.loading));

      // Processor does the tunnel request and PostProcessorUI applies the result to the views.
      // _FwInfoData is written in Processor and read in PostProcessorUI, so that order is relied
      // on.
      new Tools.SafeThread(this, new Object(){}.getClass().getName()){

        @Override
        public void Processor() {

          try {

            // query firmware info only once
            if (_FwInfoData == null)
            {
              // _FwInfoData is assigned before the request is sent. If SendCommandAndWaitResp or
              // parsing throws, the catch below leaves an empty object behind, so PostProcessorUI
              // reads status 0 and shows the warning dialog. Later resumes of this instance reuse
              // that empty object and do not query again.
              _FwInfoData = new JSONObject();

              // Blocks this thread for up to 7000 ms waiting for the reply to command 2116, whose
              // request carries the firmware source.
              byte[] Respond = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2116, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetFWUpgrageReq.parseContent(_FwSource), 7000);
              CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetFWUpgrageResp mSMsgAVIoctrlGetFWUpgrageResp = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetFWUpgrageResp(Respond);

              _FwInfoData.put("status", mSMsgAVIoctrlGetFWUpgrageResp.status);
              // BitList holds one availability bit per unit: bit 0 for RX and bits 1 to 4 for TX1
              // to TX4. For example, BitList 0x05 is binary 00101, so RX and TX2 are available and
              // TX1, TX3 and TX4 are not.
              _FwInfoData.put("RX_isAvailable", (mSMsgAVIoctrlGetFWUpgrageResp.BitList&0x01) > 0);
              _FwInfoData.put("TX1_isAvailable", ((mSMsgAVIoctrlGetFWUpgrageResp.BitList>> 1)&0x01) > 0);
              _FwInfoData.put("TX2_isAvailable", ((mSMsgAVIoctrlGetFWUpgrageResp.BitList>> 2)&0x01) > 0);
              _FwInfoData.put("TX3_isAvailable", ((mSMsgAVIoctrlGetFWUpgrageResp.BitList>> 3)&0x01) > 0);
              _FwInfoData.put("TX4_isAvailable", ((mSMsgAVIoctrlGetFWUpgrageResp.BitList>> 4)&0x01) > 0);

              // String.trim drops leading and trailing characters up to and including the space
              // character, NUL included, so a version field holding only padding becomes empty and
              // its TX counts as not connected.
              _FwInfoData.put("RX_Ver", mSMsgAVIoctrlGetFWUpgrageResp.RX_fw_version.trim());
              _FwInfoData.put("TX1_Ver", mSMsgAVIoctrlGetFWUpgrageResp.TX1_fw_version.trim());
              _FwInfoData.put("TX2_Ver", mSMsgAVIoctrlGetFWUpgrageResp.TX2_fw_version.trim());
              _FwInfoData.put("TX3_Ver", mSMsgAVIoctrlGetFWUpgrageResp.TX3_fw_version.trim());
              _FwInfoData.put("TX4_Ver", mSMsgAVIoctrlGetFWUpgrageResp.TX4_fw_version.trim());
            }

          } catch (Exception e)
          {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
          }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void PostProcessorUI() {

          // Closed first, so neither the early return nor a dialog below can leave the waiting
          // dialog on screen.
          Tools.CloseWaitingDialog();

          if (_FwInfoData == null)
            return;

          // Only status 1 counts as success here. A missing status defaults to 0 and is treated as
          // a failure.
          int nStatus = _FwInfoData.optInt("status", 0);
          isRX_Available = _FwInfoData.optBoolean("RX_isAvailable", false);   //RX fw available
          isTX1_Available = _FwInfoData.optBoolean("TX1_isAvailable", false); //tx1 fw available
          isTX2_Available = _FwInfoData.optBoolean("TX2_isAvailable", false); //tx2 fw available
          isTX3_Available = _FwInfoData.optBoolean("TX3_isAvailable", false); //tx3 fw available
          isTX4_Available = _FwInfoData.optBoolean("TX4_isAvailable", false); //tx4 fw available

          RX_Version = _FwInfoData.optString("RX_Ver", "");
          TX1_Version = _FwInfoData.optString("TX1_Ver", "");
          TX2_Version = _FwInfoData.optString("TX2_Ver", "");
          TX3_Version = _FwInfoData.optString("TX3_Ver", "");
          TX4_Version = _FwInfoData.optString("TX4_Ver", "");

          // On failure a dialog gives the reason for the chosen source and closes the screen on
          // OK. Execution still falls through, so the rows are filled behind the dialog. With a
          // failed status and a source other than 0 or 1, no dialog is shown at all.
          if (nStatus != 1 && _FwSource == 0)
          {
            new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                    .setTitle(R.string.tips_warning)
                    .setMessage(R.string.fwupdate_noSDCard)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                        FwUpdateDeviceActivity.this.finish();
                      }
                    })
                    .show();
          }
          else if (nStatus != 1 && _FwSource == 1)
          {
            new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                    .setTitle(R.string.tips_warning)
                    .setMessage(R.string.fwupdate_notConnectServer)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                        FwUpdateDeviceActivity.this.finish();
                      }
                    })
                    .show();
          }

          // a TX with a reported version is connected
          if (!TX1_Version.isEmpty())
          {
            // Flags are only raised here, never lowered. The cached _FwInfoData gives the same
            // versions on every resume of this instance, so they stay consistent.
            isTX1_Enable = true;
          }
          if (!TX2_Version.isEmpty())
          {
            isTX2_Enable = true;
          }
          if (!TX3_Version.isEmpty())
          {
            isTX3_Enable = true;
          }
          if (!TX4_Version.isEmpty())
          {
            isTX4_Enable = true;
          }

          // Builds all five rows, indexes 0 to 4. This also sets the tags that SelectedCell later
          // compares against, so SelectedCell works only after this loop has run.
          for (int i = 0; i < textViewsID.length; i++)
          {
            AllControlInit(i);
          }
        }
      }.start();

    }
    catch (Exception e)
    {
      Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    try {

      // Only the toolbar up arrow is handled; it finishes the activity, and super still runs for
      // every item.
      switch (item.getItemId()){
        case android.R.id.home:
          finish();
          break;
      }

    }
    catch (Exception e)
    {
      Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    }
    return super.onOptionsItemSelected(item);
  }

  @SuppressLint("SetTextI18n")
  private void AllControlInit(int index)
  {
    try {

      // Looks up the three views of the row from the parallel arrays. An index outside 0 to 4
      // throws, and the catch reports it.
      LinearLayout linearLayout = findViewById(linearLayOutsID[index]);
      TextView textView = findViewById(textViewsID[index]);
      ImageButton imageButton = findViewById(imageButtonsID[index]);

      switch (index)
      {
        case 0:
          // The RX row always shows its version, even an empty one, since RX has no connected
          // flag.
          textView.setText("RX  -  Ver : " + RX_Version);
          break;
        case 1:
          if (isTX1_Enable)
          {
            textView.setText("TX1  -  Ver : " + TX1_Version);
          }
          else {
            // A TX without a reported version shows the not connected text in place of a version.
            textView.setText("TX1  -  Ver : " + getString(R.string.not_Connected));
          }
          break;
        case 2:
          if (isTX2_Enable)
          {
            textView.setText("TX2  -  Ver : " + TX2_Version);
          }
          else {
            textView.setText("TX2  -  Ver : " + getString(R.string.not_Connected));
          }
          break;
        case 3:
          if (isTX3_Enable)
          {
            textView.setText("TX3  -  Ver : " + TX3_Version);
          }
          else {
            textView.setText("TX3  -  Ver : " + getString(R.string.not_Connected));
          }
          break;
        case 4:
          if (isTX4_Enable)
          {
            textView.setText("TX4  -  Ver : " + TX4_Version);
          }
          else {
            textView.setText("TX4  -  Ver : " + getString(R.string.not_Connected));
          }
          break;
      }

      // The row index is stored on each view; SelectedCell reads it back from the LinearLayout
      // tags.
      textView.setTag(index);
      textView.setOnClickListener(clickListener);

      imageButton.setTag(index);
      imageButton.setOnClickListener(clickListener);

      linearLayout.setTag(index);

    }
    catch (Exception e)
    {
      Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    }
  }

  /**
   * Highlights the row whose LinearLayout tag equals index and gives every other row the plain
   * background. The tags 0 to 4 are distinct, so at most one row is highlighted. An untagged
   * layout makes the unboxing cast throw; the catch reports it, and the rows after it are not
   * recoloured.
   */
  private void SelectedCell(int index)
  {
    try {

      for (int item : linearLayOutsID)
      {
        LinearLayout linearLayout = findViewById(item);
        if ((int) linearLayout.getTag() == index)
        {
          linearLayout.setBackgroundColor(Color.parseColor("#00FFFF"));
        }
        else {
          linearLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
        }
      }

    }
    catch (Exception e)
    {
      Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    }
  }

  /**
   * Sends the request on a worker thread and shows the result on the UI thread. devType uses the
   * same 0 to 4 index as the rows: 0 is RX and 1 to 4 are TX1 to TX4.
   */
  private void SetFWUpdate(final int devType)
  {
    try {

      // Processor does the blocking request off the UI thread. A request that fails leaves the
      // status at -1, so PostProcessorUI shows the failure toast.
      new Tools.SafeThread(this, new Object(){}.getClass().getName()){

        // Starts with a response built from null, so PostProcessorUI always has an object to read
        // even if Processor never replaces it.
        private CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageResp mSMsgAVIoctrlSetFWUpgrageResp = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageResp(null);

        @Override
        public void Processor() {
          // Blocks for up to 3000 ms for the reply to command 2118. The request carries the
          // firmware source and the row index chosen by the user.
          byte[] Respond = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2118, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageReq.parseContent(_FwSource, devType), 3000);
          mSMsgAVIoctrlSetFWUpgrageResp = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpgrageResp(Respond);
        }

        @Override
        public void PostProcessorUI() {

          // In the query, success is status 1, but here success is status 0. Any other value only
          // shows the failure toast and keeps this screen open.
          if (mSMsgAVIoctrlSetFWUpgrageResp.status == 0)
          {
            // Get Device type
            String strDev = "";
            // The title names the unit the device reports in dev, not the devType that was sent.
            // For dev 2 the title reads TX2 - followed by the processing title. A dev outside 0 to
            // 4 leaves strDev empty, so the title starts with " - ".
            switch (mSMsgAVIoctrlSetFWUpgrageResp.dev)
            {
              case 0:
                strDev = "RX";
                break;
              case 1:
                strDev = "TX1";
                break;
              case 2:
                strDev = "TX2";
                break;
              case 3:
                strDev = "TX3";
                break;
              case 4:
                strDev = "TX4";
                break;
            }

            // The progress dialog belongs to the main screen, so it stays up through the reboot
            // countdown after OK closes this screen.
            new FwUpdateDialogs(MainActivity._this, devType, _FwSource).setFwUpdateProgress();
            // The progress dialog is started before this confirmation appears, and OK here only
            // closes this screen.
            new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                    .setTitle(String.format("%s - %s", strDev, getString(R.string.fwupdate_processing_title)))
                    .setMessage(R.string.fwupdate_processing_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                        FwUpdateDeviceActivity.this.finish();
                      }
                    })
                    .show();
          }
          else
          {
            // The screen stays open with its rows unchanged, so another tap on the row can send
            // the request again.
            Toast.makeText(FwUpdateDeviceActivity.this, getString(R.string.fwupdate_upgrade_fail), Toast.LENGTH_LONG).show();
          }
        }
      }.start();

    }
    catch (Exception e)
    {
      Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    }
  }

  /**
   * Dispatches on the view id, so the image button and the text view of a row follow the same
   * rules. Every branch first highlights the row, then decides from the flags set in
   * PostProcessorUI whether to offer the upgrade.
   */
  private class ClickListener implements View.OnClickListener
  {

    @Override
    public void onClick(View view) {

      try {

        // A view id not listed below does nothing.
        switch (view.getId())
        {
          // __ I M A G E_B U T T O N _____________________________________________________
          case R.id.iB_FWUpdate_RX:
            SelectedCell(0);
            // RX is checked only for availability. When no RX upgrade is available, the already
            // message is shown.
            if (isRX_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          // Dialog button callbacks run on the UI thread, and SetFWUpdate starts
                          // its own thread for the blocking request, so the dialog does not wait
                          // for the reply.
                          SetFWUpdate(0);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog, and the row stays highlighted.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.iB_FWUpdate_TX1:
            SelectedCell(1);
            // A TX needs both a reported version and its availability bit before the upgrade is
            // offered.
            if (isTX1_Enable && isTX1_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(1);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX1_Enable)
            {
              // A connected TX without an available upgrade gets the already message. A TX that is
              // not connected falls through with only the highlight and no dialog.
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          // TX2 to TX4 follow the same rule as TX1, each with its own flags and index.
          case R.id.iB_FWUpdate_TX2:
            SelectedCell(2);
            if (isTX2_Enable && isTX2_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(2);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX2_Enable)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.iB_FWUpdate_TX3:
            SelectedCell(3);
            if (isTX3_Enable && isTX3_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(3);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX3_Enable)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.iB_FWUpdate_TX4:
            SelectedCell(4);
            if (isTX4_Enable && isTX4_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          // The index passed here must match the row, because it becomes the
                          // devType sent to the device and the index given to FwUpdateDialogs.
                          SetFWUpdate(4);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX4_Enable)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;

          // __ T E X T_V I E W ___________________________________________________________
          case R.id.tV_FWUpdate_RX:
            // Text view taps repeat the image button branches for the same row, so a change to one
            // set must be mirrored in the other.
            SelectedCell(0);
            if (isRX_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(0);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.tV_FWUpdate_TX1:
            SelectedCell(1);
            if (isTX1_Enable && isTX1_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(1);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX1_Enable)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.tV_FWUpdate_TX2:
            SelectedCell(2);
            if (isTX2_Enable && isTX2_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(2);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX2_Enable)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.tV_FWUpdate_TX3:
            SelectedCell(3);
            if (isTX3_Enable && isTX3_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          // Index 3 sends the request for TX3, the same as the TX3 image button
                          // branch.
                          SetFWUpdate(3);                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX3_Enable)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;
          case R.id.tV_FWUpdate_TX4:
            SelectedCell(4);
            if (isTX4_Enable && isTX4_Available)
            {
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_upgrade_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          SetFWUpdate(4);
                        }
                      })
                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            else if (isTX4_Enable)
            {
              // As with the other TX rows, this dialog appears only while TX4 is connected and
              // reports no available upgrade.
              new AlertDialog.Builder(FwUpdateDeviceActivity.this)
                      .setTitle(R.string.tips_warning)
                      .setMessage(R.string.fwupdate_already_message)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                      })
                      .show();
            }
            break;

        }

      }
      catch (Exception e)
      {
        // An exception thrown while handling the tap is reported here, and the click is dropped
        // without a dialog.
        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
      }

    }
  }
}
