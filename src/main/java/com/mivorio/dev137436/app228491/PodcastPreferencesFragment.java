/*
 * Preference screen built from the podcast_preferences XML that keeps each list preference's
 * summary equal to its selected entry. onCreatePreferences keeps a reference to the
 * DEFAULT_PLAY_MODE list. onResume sets that summary once and then listens to the default shared
 * preferences. onPause stops listening, so summaries update only while the screen is resumed.
 */
package com.mivorio.dev137436.app228491;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference defaultPlayModePref;

  //===================================
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Inflate the preferences and install them as the current screen
    addPreferencesFromResource(R.xml.podcast_preferences);

    defaultPlayModePref = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
  }

  //===================================
  @Override
  public void onResume() {
    super.onResume();

    // This sets the summary for a value chosen before the screen opened, because listening only
    // starts below. It relies on the stored value matching one of the list's entries, since
    // getEntry is dereferenced.
    defaultPlayModePref.setSummary(defaultPlayModePref.getEntry().toString());

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(sharedPreferences != null)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  //===================================
  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(sharedPreferences != null)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  //===================================
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference pref = findPreference(key);
    // Keys that are not list preferences, or are not on this screen, are ignored. For keys not on
    // the screen, findPreference gives null and fails instanceof.
    if(pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference)pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}
