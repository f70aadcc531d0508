package com.mivorio.dev137436.app228491;

/**
 * The default play mode chosen on the preferences screen: stream an item, or download it first.
 * Its names are the entry values of the DEFAULT_PLAY_MODE list.
 */
public enum PlayerMode
{
  STREAM,
  DOWNLOAD
}
