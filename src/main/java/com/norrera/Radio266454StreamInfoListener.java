package com.norrera;

/** Track Info fetch listener. Used to display the Track Info popup once fetching is completed */
final class Radio266454StreamInfoListener implements StreamInfoTask.InfoListener
{
  /** Owner activity */
  final Radio266454 owner;
  
  /** Required AudioItem reference */
  final AudioItem item;
  
  /** 
   * Constructor 
   * @param   owner      Owner activity 
   * @param   audioItem  Required AudioItem
   */  
  Radio266454StreamInfoListener(Radio266454 owner, AudioItem audioItem)
  {
    this.owner = owner;
    
    item = audioItem;    
  }
  
  /** Called when track info data has been fetched */
  @Override
  public final void onInfo(ShoutcastInfo shoutcastInfo)
  {
    // Show track info
    owner.showTrackInfo(item, shoutcastInfo);
  }
  
  /** Called when there is an error fetching track info data */
  @Override
  public final void onError(String html, int errorStatus)
  {
    // Keep the HTML only for these error statuses
    if ((errorStatus == -3) || (errorStatus == -1))
    {
    	// Other error statuses leave any earlier lastHtml in place, so that value can come from a
    	// previous fetch.
    	owner.lastHtml = html;      
    }
  }
}
