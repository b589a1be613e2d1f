/*
 * Shows a single screen whose content is the child_expandable_list_item layout, with no further
 * logic.
 */
package com.galnovio.unify.about;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.anews.R;

public class AboutInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_expandable_list_item);
    }
}
