package com.mivorio.dev137436.app228491;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference defaultPlayModePref;

  //===================================
  @Override
  public final void a() {
    if(this.a_4 == null)
      throw new RuntimeException("This should be called after super.onCreate.");

    // Inflate the preferences and install them as the current screen
    PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
    PreferenceManager preferenceManager = this.a_4;
    boolean screenChanged;
    if(screen != preferenceManager.c) {
      if(preferenceManager.c != null)
        preferenceManager.c.l();
      preferenceManager.c = screen;
      screenChanged = true;
    }
    else {
      screenChanged = false;
    }
    if(screenChanged && screen != null) {
      b = true;
      // Message 1 is posted only when none is queued, so repeated calls don't stack it.
      if(c_3 && !e.hasMessages(1))
        e.obtainMessage(1).sendToTarget();
    }

    // This key must match the one read by PodcastPreferences.getDefaultPlayMode. onResume uses
    // this field, so this method must run before it.
    defaultPlayModePref = (ListPreference)this.a_4.c.b("DEFAULT_PLAY_MODE");
  }

  //===================================
  @Override
  public void onResume() {
    super.onResume();

    defaultPlayModePref.a((CharSequence)defaultPlayModePref.f().toString());

    // Registered here and removed in onPause, so changes are heard only while the fragment is
    // resumed.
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
    Preference pref = a(key);
    // An unknown key gives null, which fails instanceof. Only list entries get their summary
    // refreshed.
    if(pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference)pref;
      pref.a(listPref.f());
    }
  }
}
