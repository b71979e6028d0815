/*
 * Plain holder for one TextView and one CheckBox, both initially null.
 */
package com.ralnorix.aismarthome;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {
    public TextView tv = null;
    public CheckBox cb = null;
}
