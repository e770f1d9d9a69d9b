package com.yahoo.platform.mobile.crt.service.push;

import android.os.Bundle;

/**
 * agent listener to get events
 */
interface IAgentListener {
   /**
    * Called with each event the agent receives, together with its data.
    */
   void onEvent( String type, Bundle bundle );
}
