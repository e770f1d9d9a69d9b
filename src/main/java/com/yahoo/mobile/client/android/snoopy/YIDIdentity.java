package com.yahoo.mobile.client.android.snoopy;

import com.yahoo.uda.yi13n.YI13N;

/** This class takes care of handling the yahoo id user login and logout */

public class YIDIdentity {

    /**
     * Do an explicit flush before the current user changes
     */
    public static void currentUserWillChange() {
        // Must be called before the user actually changes, so pending events are still sent under
        // the old user.
        YI13N.getInstance().flush();
    }
}
