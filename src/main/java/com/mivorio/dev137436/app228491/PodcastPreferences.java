/*
 * Activity that hosts the podcast preference screen and gives other code the saved default play
 * mode. onCreate inflates the layout and places a PodcastPreferencesFragment in the
 * podcast_pref_content container. If the layout has a toolbar, it becomes the action bar, and the
 * action bar gets an up arrow and the preferences title. Pressing the up arrow finishes the
 * activity. getDefaultPlayMode reads the DEFAULT_PLAY_MODE key that the fragment edits, and onStop
 * reports the stop to AdManager.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
  protected Toolbar toolbar;

  //===================================
  public static PlayerMode getDefaultPlayMode(Context context) {
    // STREAM is used when nothing is stored. If the stored string matches no PlayerMode name,
    // valueOf throws IllegalArgumentException.
    PlayerMode playMode = PlayerMode.STREAM;

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    if(sharedPreferences != null)
      playMode = PlayerMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));

    return(playMode);
  }

  //===================================
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // Display the fragment as the main content.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    toolbar = (Toolbar)findViewById(R.id.toolbar);
    if(toolbar != null)
      setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  //===================================
  @Override
  protected void onResume() {
    super.onResume();
  }

  //===================================
  @Override
  protected void onStart() {
    super.onStart();
  }

  //===================================
  @Override protected void onStop() {
    super.onStop();

    AdManager.onActivityStop(this);
  }

  //===================================
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The home item is the up arrow that onCreate enables. The item is still passed on to the
    // superclass after finish.
    if(id == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }
}
