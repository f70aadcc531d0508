/*
 * Builds a plain ListView of the SCREENS titles in array order and starts the activity class on
 * the tapped row. The list position doubles as the SCREENS index, so titles and classes must stay
 * in the same rows.
 */
package com.mivorio.dev137436.app228491;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the radio screens by title and opens the one tapped.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The radio screens in the build, one line each: the screen and its title.
     */
    static final Object[][] SCREENS = {
            {Radio14314.class, R.string.Radio14314_activity_title},
            {Radio66588.class, R.string.Radio66588_activity_title},
            {Radio66589.class, R.string.Radio66589_activity_title},
            {Radio66590.class, R.string.Radio66590_activity_title},
            {Radio66592.class, R.string.Radio66592_activity_title},
            {Radio85253.class, R.string.Radio85253_activity_title},
            {Radio85254.class, R.string.Radio85254_activity_title},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Column 1 must hold a string resource id boxed as Integer; any other type throws
            // ClassCastException when the launcher opens.
            titles[i] = getString((Integer) SCREENS[i][1]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from an adapter built over an array of SCREENS.length titles, so it
        // indexes a valid row.
        startActivity(new Intent(this, (Class<?>) SCREENS[position][0]));
    }
}
