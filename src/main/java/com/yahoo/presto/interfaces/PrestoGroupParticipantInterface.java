package com.yahoo.presto.interfaces;

import com.yahoo.presto.data.PrestoContact;

/**
 * Interface to pass participants data from Group Detail Fragment to Add Participants Fragment
 */
public interface PrestoGroupParticipantInterface {

    /**
     * This method is called when a participant is added by clicking in a circle contact icon
     * from the search result list.
     *
     * @param contact Contact added
     */
    void onContactAdded(PrestoContact contact);

    /**
     * This method is called when a participant is removed by clicking on a contact icon
     * from the contact icon list.
     *
     * @param contact Contact removed
     */
    void onContactRemoved(PrestoContact contact);

}
