/*
 * Forwards metadata fetch results for one AudioItem to Audio69057: Shoutcast info goes to
 * showTrackInfo, and some errors record the URL that failed.
 */
package com.brirotec.touba;

/**
		 * Listens to metadata retrieval notifications, and updates our track info 
		 * accordingly.
		 */
	   final class Audio69057$16 implements MetadataFetchTask.Listener {

	   	Audio69057$16(Audio69057 a,AudioItem id) {
	        audio=a; item=id;
        }
        final Audio69057 audio;
		final AudioItem item;

		@Override
		   public final void onShoutcastInfo(final ShoutcastInfo result) {
			   audio.showTrackInfo(item, result);
		   }

		   @Override	
		   public final void onError(final String url, final int what) {
			   // Only codes -3 and -1 store the URL.
			   if (what == -3 
			       || what == -1) {
				   audio.lastFailedUrl = url;
			   }
		   }
	   }
