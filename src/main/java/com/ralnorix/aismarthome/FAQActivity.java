/*
 * Shows a fixed list of sixteen camera-system questions as an expandable list, where tapping a
 * question opens its answer beneath it. onCreate first calls prepareListData, which fills two
 * fields: an ordered list of question strings and a map from each question string to its answers.
 * onCreate then turns these into the group and child lists of single-entry maps that
 * SimpleExpandableListAdapter expects, keyed by "text". The four listeners either return false or
 * do nothing, so expanding and collapsing are left to the list's default handling.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FAQActivity extends Activity {

    /**
     * Assigned in onCreate from the lvExp view of the faq_viewer layout; the listeners below are
     * attached to it.
     */
    ExpandableListView expListView;
    /**
     * Fixes the order of the groups on screen; the HashMap below does not keep insertion order, so
     * iteration must go through this list.
     */
    List<String> listDataHeader;
    /**
     * Keyed by the exact question string, so two identical questions would share one entry and the
     * later put would replace the earlier answers.
     */
    HashMap<String, List<String>> listDataChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_viewer);
        expListView = findViewById(R.id.lvExp);
        // Turning off header dividers and clearing the divider drawable leaves no separator lines
        // between rows.
        expListView.setHeaderDividersEnabled(false);
        expListView.setDivider(null);


        // preparing list data
        prepareListData();
        // Each question is a group, its answers that group's children.
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        // prepareListData must have run before this loop; it walks the header list so groups keep
        // insertion order, and it fetches each question's answers by string.
        for (String question : listDataHeader) {
            groups.add(Collections.singletonMap("text", question));
            List<Map<String, String>> answers = new ArrayList<Map<String, String>>();
            // Every header needs a map entry: get returns null for a missing question, and the for
            // loop would then throw a NullPointerException and end onCreate.
            for (String answer : listDataChild.get(question))
                answers.add(Collections.singletonMap("text", answer));
            // Child list i is added in the same pass as group i, which keeps both lists
            // index-aligned as the adapter requires.
            children.add(answers);
        }
        // Groups use the platform's expandable item layout and children the one-line item layout;
        // in both, the value under "text" is copied into android.R.id.text1.
        expListView.setAdapter(new SimpleExpandableListAdapter(this,
                groups, android.R.layout.simple_expandable_list_item_1, new String[]{"text"}, new int[]{android.R.id.text1},
                children, android.R.layout.simple_list_item_1, new String[]{"text"}, new int[]{android.R.id.text1}));

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {


            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves the tap unconsumed, so the list performs its default
                // expand or collapse of the tapped question.
                return false;
            }
        });

        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // These expand and collapse callbacks have empty bodies, so nothing else reacts when a
            // question opens or closes.
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        // Listview Group collapsed listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Returning false marks the answer tap as not handled; no action is taken for it.
                return false;
            }
        });

    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // Both collections are rebuilt on each call, so a recreated activity starts from fresh
        // copies rather than appending to earlier ones.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        // Adding header data
        listDataHeader.add("Q:What is the resolution of the different models?");
        listDataHeader.add("Q:What is the difference between the UDR744 and UDR744HD?");
        listDataHeader.add("Q:What is the maximum memory card that can be supported?");
        listDataHeader.add("Q:How do I adjust the brightness of the cameras?");
        listDataHeader.add("Q:Why do I get SD card error?\u00a0 What should I do to fix it?");
        listDataHeader.add("Q:How can I view my video files on my computer?");
        listDataHeader.add("Q:What format are the video files in?");
        listDataHeader.add("Q:How do I view from my smartphone/tablet?");
        listDataHeader.add("Q:How do I adjust the audio volume of the cameras?");
        listDataHeader.add("Q:What are the Frames Per Second?");
        listDataHeader.add("Q:Are the steps to view this on a computer?");
        listDataHeader.add("Q:Can my system be remotely viewed using Skype?");
        listDataHeader.add("Q:My system isn't recording motion?");
        listDataHeader.add("Q:What is the difference between the connection symbol being Yellow or Green?");
        listDataHeader.add("Q:What is the order of the viewing modes?");
        listDataHeader.add("Q:What is the default password for the Uniden \u201cU Guard\u201d application?");

        // Adding child data
        List<String> FAQ1 = new ArrayList<String>();
        // One answer list per question; each gets exactly one string below, so every question
        // expands to a single answer row.
        List<String> FAQ2 = new ArrayList<String>();
        List<String> FAQ3 = new ArrayList<String>();
        List<String> FAQ4 = new ArrayList<String>();
        List<String> FAQ5 = new ArrayList<String>();
        List<String> FAQ6 = new ArrayList<String>();
        List<String> FAQ7 = new ArrayList<String>();
        List<String> FAQ8 = new ArrayList<String>();
        List<String> FAQ9 = new ArrayList<String>();
        List<String> FAQ10 = new ArrayList<String>();
        List<String> FAQ11 = new ArrayList<String>();
        List<String> FAQ12 = new ArrayList<String>();
        List<String> FAQ13 = new ArrayList<String>();
        List<String> FAQ14 = new ArrayList<String>();
        List<String> FAQ15 = new ArrayList<String>();
        List<String> FAQ16 = new ArrayList<String>();

        FAQ1.add("UDR744 = VGA, UDR744HD = 720p and UDR777HD = 1080p");

        FAQ2.add("The main difference between these 2 models is the resolution of the cameras.  UDR744 = VGA and UDR744HD = 720p");

        FAQ3.add("The UDR744/UDR744HD/UDR777HD can support up to 64GB.");

        FAQ4.add("TThe brightness can be adjusted by choosing the single camera mode, clicking the settings icon and then changing the brightness.  You cannot change brightness while in dual or quad mode.");

        FAQ5.add("First, ensure your SD card is not in \u201cwrite protect\u201d be ensuring the switch is in the unlock position.  Second, if possible format your memory card using the format function in General Settings");

        FAQ6.add("You can view your video files by removing the SD card and inserting into an SD card reader.");

        FAQ7.add("The video files are in .asf (Advanced Systems Format).  Windows will view .asf files using Windows Media Player and Macintosh computers can use VLC as a media player.  (VLC is a 3rd party software)");

        FAQ8.add("You can use the Uniden \u201cU Guard\u201d application to view from the Apple Store, Google Play and Amazon App Store.");

        FAQ9.add("Enter single screen mode by touching one of the screens in dual/quad mode.  Then use the buttons on the right side of the monitor to turn the volume up or down.");

        FAQ10.add("UDR744/UDR744HD = 24fps at max resolution, UDR777HD = 10fps at max resolution");

        FAQ11.add("The surveillance systems are designed to be viewed on the monitor or using your smartphone / tablet using the Uniden \u201cU Guard\u201d application");

        FAQ12.add("The system is not designed to be remotely viewed using Skype.");

        FAQ13.add("On systems UDR744/744HD/777HD the Passive Infrared Sensor motion sensor is always on and enhanced motion detection can be turned in General Settings.");

        FAQ14.add("When yellow, the system is connected to the internet and when green it is connected to the internet and the Uniden P2P server.");

        FAQ15.add("Sequence Mode: Sequence, channel 1 > channel 2 > channel 3 (if camera attached) > channel 4 (if camera attached) > dual mode > sequence again Scan Mode: With Scan Mode, the monitor\u2019s screen and speakers are off until a camera detects motion.  That camera then displays a full screen until there is no motion for 15 seconds.  Press and release the power button quickly to turn scan mode on/off.");

        FAQ16.add("The default password is 000000.  It is suggested to change your default password to a more complex and individual one.");

        // Answer list n+1 is paired with header index n; the order of the header adds above and
        // these indices must change together, or an answer would appear under the wrong question.
        listDataChild.put(listDataHeader.get(0), FAQ1); // Header, Child data
        listDataChild.put(listDataHeader.get(1), FAQ2);
        listDataChild.put(listDataHeader.get(2), FAQ3);
        listDataChild.put(listDataHeader.get(3), FAQ4);
        listDataChild.put(listDataHeader.get(4), FAQ5);
        listDataChild.put(listDataHeader.get(5), FAQ6);
        listDataChild.put(listDataHeader.get(6), FAQ7);
        listDataChild.put(listDataHeader.get(7), FAQ8);
        listDataChild.put(listDataHeader.get(8), FAQ9);
        listDataChild.put(listDataHeader.get(9), FAQ10);
        listDataChild.put(listDataHeader.get(10), FAQ11);
        listDataChild.put(listDataHeader.get(11), FAQ12);
        listDataChild.put(listDataHeader.get(12), FAQ13);
        listDataChild.put(listDataHeader.get(13), FAQ14);
        listDataChild.put(listDataHeader.get(14), FAQ15);
        listDataChild.put(listDataHeader.get(15), FAQ16);
    }

}
