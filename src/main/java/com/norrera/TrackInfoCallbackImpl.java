package com.norrera;

/** Track info callback */
final class TrackInfoCallbackImpl implements TrackInfoCallback
{
  /** Owner activity */
  final Radio266454 owner;
  
  /** Audio Item */
  final AudioItem item;
  
  /** 
   * Constructor 
   * @param   owner      Owner activity 
   * @param   audioItem  Required AudioItem
   */
  TrackInfoCallbackImpl(Radio266454 owner, AudioItem audioItem)
  {
    this.owner = owner;
    
    item = audioItem;
  }
  
  /** Called when track info is retrieved. 
   * @param   trackInfo  Track info retrieved 
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, and dialog 2 is shown at the end.
    owner.removeDialog(3);

    // Forget the finished task
    owner.currentTask = null;
    
    // The title and description always come from the item, never from trackInfo.
    owner.trackInfoTitle = item.title;
    
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings, not null, match what NoTrackInfoRunnable sets.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    // The dialog opens at its top
    owner.trackInfoScrollY = 0;
 
    // This is set before showDialog(2).
    owner.showingTrackInfo = true;
    
    // No item is pending any more
    owner.pendingTrackItem = null;
    
    // Show the Track Info dialog
    owner.showDialog(2);    
  }
}
