package com.norrera;

import android.widget.Toast;

/** 
 * Track Info error handler
 */
final class Radio266454TrackInfoErrorRunnable implements Runnable
{
  /** Owner activity */
  final Radio266454 owner;
  
  /** 
   * Constructor 
   * @param   owner  Owner activity      
   */
  Radio266454TrackInfoErrorRunnable(Radio266454 owner)
  {
    this.owner = owner;
  }
  
  /** Called when there is a track info fetch error */
  @Override
  public final void run()
  {
    // Only dialog 3 is removed. The track info fields and showingTrackInfo are left unchanged.
    owner.removeDialog(3);
    
    // Show error message
    Toast.makeText(owner, R.string.unable_to_get_track_info , Toast.LENGTH_LONG).show();
  }
}
