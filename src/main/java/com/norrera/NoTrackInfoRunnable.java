package com.norrera;

/** 
 * Shows the Track Info dialog when no track info was retrieved
 */
final class NoTrackInfoRunnable implements Runnable
{
  /** Owner activity */
  final Radio266454 owner;
  
  /** Audio item */
  final AudioItem item;
  
  /** 
   * Constructor 
   * @param   owner      Owner activity 
   * @param   audioItem  Required AudioItem
   */
  NoTrackInfoRunnable(Radio266454 owner, AudioItem audioItem)
  {
    this.owner = owner;
    
    item = audioItem;
  }
  
  /** Called when track info is not retrieved */
  @Override
  public final void run()
  {
    owner.removeDialog(3);

    // Forget the finished task
    owner.currentTask = null;

    // No item is pending from here on, before the fields are filled, whereas TrackInfoCallbackImpl
    // clears it after them.
    owner.pendingTrackItem = null;
    
    owner.trackInfoTitle = item.title;

    // These are the same empty values as the null-trackInfo branch of TrackInfoCallbackImpl.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // The dialog opens at its top
    owner.trackInfoScrollY = 0;
 
    owner.showingTrackInfo = true;
      
    // Show the Track Info dialog
    owner.showDialog(2);
  }
}
