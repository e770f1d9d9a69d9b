/*
 * Keeps local records of push subscriptions and key/value attributes in step with the server,
 * sending every request through SubImplBase and keeping all state in SubscriptionManagerDAO. The
 * sync methods list server state when there is no stored sync time or when ten days have passed.
 * For subscriptions that sync time is kept per yid and producer id pair, and for attributes there
 * is one global time. A first sync adopts server entries locally, while a later sync sends local
 * entries again and removes entries found only at the server. The completion callbacks for
 * subscribe, unsubscribe and set-attribute calls update records and then retry pending work:
 * inactive subscriptions, records invalidated by a channel id change, and failed attribute sets or
 * unsets. The sync, channel-check and exclusive-subscribe entry points reload preferences first,
 * and changes reach storage only through the DAO commit calls, while JSONException is logged and
 * swallowed.
 */
package com.yahoo.platform.mobile.crt.service.push;

import com.yahoo.platform.mobile.crt.service.push.RTIPush.Subscription;
import com.yahoo.platform.mobile.crt.service.push.RTIPush.SubscriptionType;
import com.yahoo.platform.mobile.crt.service.push.SubImplBase.OnePushSubscribeResponse;
import com.yahoo.platform.mobile.crt.service.push.SubImplBase.RETRY_RESULT;
import com.yahoo.platform.mobile.push.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

// push subscription can be user scope and topic scope
// user scope user topic+yid as the key to identify
// topic scope only use topic as the key to identify
class SubscriptionManager {

	private final static String TAG = "SubscriptionManager";
	
	/**
	 * 86,400,000 ms; the int product stays below Integer.MAX_VALUE, so it does not overflow before
	 * widening to long.
	 */
	private final static long ONE_DAY_INTERVAL = 1000 * 60 * 60 * 24;
	
    /**
     * 864,000,000 ms; an elapsed time at or above this starts a normal sync for both subscriptions
     * and attributes.
     */
    private final static long TEN_DAY_INTERVAL = ONE_DAY_INTERVAL * 10;
    
    /**
     * Result of comparing a stored sync time with now: FIRST when none is stored, NORMAL when ten
     * days or more have passed, NO otherwise.
     */
    static enum SYNC_STATUS {
    	FIRST_SYNC_NEEDED, NORMAL_SYNC_NEEDED, NO_SYNC_NEEDED
    }
    
    /**
     * Sends every list, subscribe, unsubscribe and attribute request, supplies the context for the
     * DAO and holds the app token read by checkChannelIdChange.
     */
    private final SubImplBase mSubImpl;
    
    /**
     * Holds the indexed subscription records, each with an active flag and an optional token,
     * along with invalid records, attribute maps and sync times; changes reach storage only
     * through its commit calls.
     */
    private SubscriptionManagerDAO mDao;
    
    /**
     * Outcome of the most recent subscription first-sync list request, stored whether it succeeded
     * or failed.
     */
    private RTPushError mSubscriptionsFirstSyncResult;
    
    /**
     * Outcome of the most recent attributes first-sync list request, stored whether it succeeded
     * or failed.
     */
    private RTPushError mAttributesFirstSyncResult;
    
    public SubscriptionManager(final SubImplBase subImpl, final String dbAndPreferenceName) {
    	mSubImpl = subImpl;
    	// The DAO is created once, but its preferences are not loaded until a sync, a channel
    	// check or an exclusive subscribe calls loadPreferences.
    	mDao = new SubscriptionManagerDAO(mSubImpl.mContext, dbAndPreferenceName);
    }
    
    ////////////////////// SYNC SUBSCRIPTIONS PART //////////////////////

    public void syncSubscriptions(final RTIPush.Subscription subscriptionAPIparam) {
    	try {    		
    		// load preference no matter what sync type is triggered
    		mDao.loadPreferences();
    		
    		// The status is keyed by the API parameter's yid and event type, so each such pair
    		// keeps its own sync time.
    		final SYNC_STATUS syncStatus = checkSubscriptionsSyncStatus(subscriptionAPIparam.getYID(), subscriptionAPIparam.getEventType());
        	if (Log.sLevel <= android.util.Log.DEBUG) {
        		Log.d(TAG, "syncSubscriptions(), sync status is " + syncStatus);
        	}
        	
        	// NO_SYNC_NEEDED falls through, so calls made within ten days of the last committed
        	// sync send no request.
        	if (syncStatus == SYNC_STATUS.FIRST_SYNC_NEEDED) {
        		doSubscriptionsFirstSync(subscriptionAPIparam);
        	} else if (syncStatus == SYNC_STATUS.NORMAL_SYNC_NEEDED) {
        		doSubscriptionsNormalSync(subscriptionAPIparam);
        	}
    	} catch (JSONException e) {
    		// A parse error stops the sync partway through; records changed before it are not
    		// committed by this method.
    		logJSONException(e, "syncSubscriptions()");
    	}
    }
    
    private SYNC_STATUS checkSubscriptionsSyncStatus(final String yid, final String producerId) throws JSONException {
    	SYNC_STATUS status;
    	
    	// With no stored time for the pair, the server list has never been adopted locally.
    	if (!mDao.hasSyncTime(yid, producerId)) {
    		status = SYNC_STATUS.FIRST_SYNC_NEEDED;
    	} else {
    		final long yidProducerIdSyncTime = mDao.getSyncTime(yid, producerId);
    		// Example: a sync 11 days ago gives 950,400,000, which is at least 864,000,000, so
    		// NORMAL; one 3 days ago gives 259,200,000, so NO. A stored time in the future gives a
    		// negative interval and also NO.
    		final long interval = System.currentTimeMillis() - yidProducerIdSyncTime;
    		if (interval >= TEN_DAY_INTERVAL) {
    			status = SYNC_STATUS.NORMAL_SYNC_NEEDED;
    		} else {
    			status = SYNC_STATUS.NO_SYNC_NEEDED;
    		}
    	}
    	
    	return status;
    }
    
    /**
     * Adopts the server list for this pair: every listed subscription becomes an ACTIVE record,
     * and local records missing from the list are left untouched.
     */
    private void doSubscriptionsFirstSync(final RTIPush.Subscription subscriptionAPIparam) throws JSONException {
    	final ArrayList<RTIPush.Subscription> subscriptionsAtServer = new ArrayList<RTIPush.Subscription>();
    	
    	final String producerIdAPIparam = subscriptionAPIparam.getEventType();
    	final String yidAPIparam = subscriptionAPIparam.getYID();
    	    	
    	RTIPush.GetType getType;
    	// A topic list needs only the producer id; a user list also needs the cookie and yid.
    	if (subscriptionAPIparam.getSubscriptionType() == RTIPush.SubscriptionType.TOPIC) {
    		getType = new RTIPush.GetTopicType(producerIdAPIparam);
    	} else {
    		getType = new RTIPush.GetUserType(producerIdAPIparam, subscriptionAPIparam.getYTcookie(), yidAPIparam);
    	}
    	
    	// list YQL
    	final RTPushError listSubscriptionsResult = mSubImpl.sendListSubscriptionsRequest(getType, subscriptionsAtServer);
    	mSubscriptionsFirstSyncResult = listSubscriptionsResult;
    	
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "doFirstSync(), list result is " + listSubscriptionsResult);
    	}
    	
    	// Only a successful list changes and commits anything; after a failure this method commits
    	// nothing, so the next syncSubscriptions again finds no sync time and repeats the first
    	// sync.
    	if (listSubscriptionsResult == RTPushError.ERR_OK) {    	
	    	for (final RTIPush.Subscription each : subscriptionsAtServer) {
	    		final int index = mDao.indexOfSubscription(each);
	    		if (index == -1) {
	    			if (Log.sLevel <= android.util.Log.DEBUG) {
	    	    		Log.d(TAG, "doSubscriptionsFirstSync(), insert ACTIVE record " + each);
	    	    	}
	    			// New records carry a null token, so isSubscriptionActive reports them
	    			// inactive until a subscribe stores a token.
	    			mDao.insertSubscription(new SubscriptionSchema(each, null, true));
	    		} else {
	    			if (Log.sLevel <= android.util.Log.DEBUG) {
	    	    		Log.d(TAG, "doSubscriptionsFirstSync(), update subscription to ACTIVE");
	    	    	}
	    			// Existing records keep their stored token and are only flipped to active.
	    			mDao.updateState(index, true);
	    		}
	    	}
	    	
	    	// The commit is keyed by the same yid and producer id that
	    	// checkSubscriptionsSyncStatus looks up.
	    	mDao.commitPreferencesAfterSync(yidAPIparam, producerIdAPIparam);
    	}
    }
    
    /**
     * Reconciles against one server list in two passes. The first sends a subscribe again for each
     * matching active local record and strikes it off the list. The second unsubscribes everything
     * left on the list. Only a successful list request leads to any change or commit.
     */
    private void doSubscriptionsNormalSync(final RTIPush.Subscription subscriptionAPIparam) throws JSONException {
    	// retrieve subscription repository at server side
    	final ArrayList<RTIPush.Subscription> subscriptionsAtServer = new ArrayList<RTIPush.Subscription>();
		
 		final RTIPush.SubscriptionType targetTypeAPIparam = subscriptionAPIparam.getSubscriptionType();
    	final String producerIdAPIparam = subscriptionAPIparam.getEventType();
    	final String cookieAPIparam = subscriptionAPIparam.getYTcookie();
    	final String yidAPIparam = subscriptionAPIparam.getYID();
    	
    	RTIPush.GetType getType;
    	if (targetTypeAPIparam == RTIPush.SubscriptionType.TOPIC) {
    		getType = new RTIPush.GetTopicType(producerIdAPIparam);
    	} else {
    		getType = new RTIPush.GetUserType(producerIdAPIparam, cookieAPIparam, yidAPIparam);
    	}
    	
    	// list YQL
		final RTPushError listSubscriptionsResult = mSubImpl.sendListSubscriptionsRequest(getType, subscriptionsAtServer);
		
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "doSubscriptionsNormalSync(), list result is " + listSubscriptionsResult);
    	}

		if (listSubscriptionsResult == RTPushError.ERR_OK) {
	 		boolean deleteMarkerForDao = false;
		
			final int recordsLength = mDao.getSubscriptionRecordsLength();
		 	for (int i = 0; i < recordsLength; i++) {
		 		final SubscriptionSchema subscriptionSchema = mDao.getSubscriptionSchema(i);
		 		final RTIPush.Subscription subscriptionRecord = subscriptionSchema.subscription;
		 		final RTIPush.SubscriptionType targetTypeRecord = subscriptionRecord.getSubscriptionType();
		 		final String producerIdRecord = subscriptionRecord.getEventType();
		 		// A record qualifies only if it is active and matches the API parameter in type,
		 		// producer id and yid; yids are compared with the null-safe helper, so two null
		 		// yids match.
		 		final boolean activeRecord = subscriptionSchema.active;
		 		
		 		// local: active case 1
		 		if (activeRecord && 
		 				targetTypeAPIparam == targetTypeRecord && 
		 				producerIdAPIparam.equals(producerIdRecord) && 
		 				equals(yidAPIparam, subscriptionRecord.getYID())) {
		 			// user API parameter
		 			RTIPush.Subscription subscriptionForExist = addCookieForSubscriptionParam(subscriptionRecord, cookieAPIparam);

		 			// remove it from backend storage, before removing it, try subscribe
		 			final OnePushSubscribeResponse subscribeResponse = mSubImpl.sendSubscriptionRequest(subscriptionForExist);
		 			
		 			// When the subscribe succeeds again, the stored token is refreshed. On failure
		 			// the record is kept if the server still lists it and deleted otherwise.
		 			if (subscribeResponse.errorCode == RTPushError.ERR_OK) {
		 				if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "doSubscriptionsNormalSync(), re-sub success for subscription " + subscriptionForExist);
				    	}
		 				mDao.updateToken(i, subscribeResponse.token);
		 			} else if (!subscriptionsAtServer.contains(subscriptionForExist)) {
		 				if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "doSubscriptionsNormalSync(), re-sub failure for subscription " + subscriptionForExist);
				    		Log.d(TAG, "doSubscriptionsNormalSync(), this record does not exist at server side, so delete it");
				    	}
		 				
		 				// Deletion is deferred: records are compacted only by
		 				// removeDeletedSubscriptionRecords after both passes, which keeps the
		 				// positions from getSubscriptionSchema and indexOfSubscription usable
		 				// inside the loops.
		 				mDao.deleteSubscriptionRecord(i);
		 				deleteMarkerForDao = true;
		 			}
		 			
		 			// Struck off whatever the outcome, so the second pass never unsubscribes a
		 			// subscription that has an active local record; the match relies on
		 			// Subscription equality with the cookie-bearing copy.
		 			subscriptionsAtServer.remove(subscriptionForExist);
		 		}
		 	}
		 	
		 	// Left here are server entries with no active matching local record, including those
		 	// matching an inactive record. Example: local active {A,B} and server {B,C}. A fails
		 	// its subscribe and is not on the server, so it is deleted. B is struck off. C is
		 	// unsubscribed, and if that fails it is kept as an INACTIVE record.
		 	for (final RTIPush.Subscription subscriptionOnlyAtServer : subscriptionsAtServer) {
		 		final RTIPush.Subscription subscriptionToUnsub = addCookieForSubscriptionParam(subscriptionOnlyAtServer, subscriptionAPIparam.getYTcookie());
		 		// Every user entry is sent with the API parameter's cookie.
		 		final RTPushError unsubscribeResult = mSubImpl.sendUnsubscriptionRequestForErrorCode(subscriptionToUnsub);
		 		
				// The lookup uses the server copy, not the cookie-bearing copy.
				final int index = mDao.indexOfSubscription(subscriptionOnlyAtServer);
			 	if (unsubscribeResult == RTPushError.ERR_OK) {
			 		if (Log.sLevel <= android.util.Log.DEBUG) {
			    		Log.d(TAG, "doSubscriptionsNormalSync(), unsubscribe success for subscription " + subscriptionToUnsub);
			    	}
			 		
			 		// delete it from local DAO if unsub success
			 		if (index != -1) {	
			 			if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "doSubscriptionsNormalSync(), unsubscribe success, delete the record");
				    	}
				 		mDao.deleteSubscriptionRecord(index);
				 		deleteMarkerForDao = true;
			 		}
		 		} else {
		 			if (Log.sLevel <= android.util.Log.DEBUG) {
			    		Log.d(TAG, "doSubscriptionsNormalSync(), unsubscribe failure for subscription " + subscriptionToUnsub);
			    	}
		 			
		 			// if unsubscribe failure, and local record does not exist, still add it as inactive
		 			if (index == -1) {
		 				if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "doSubscriptionsNormalSync(), unsubscribe failure, insert an INACTIVE record");
				    	}
		 				// This tokenless inactive record is picked up later by
		 				// performRetryForShouldDeleteSubscriptions, which rebuilds the request
		 				// from the record.
		 				mDao.insertSubscription(new SubscriptionSchema(subscriptionOnlyAtServer, null, false));
		 			}
		 		}
		 	}
		 	
		 	// need to remove the subscription records which have the deleteMarker tag
		 	if (deleteMarkerForDao) {
		 		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "doSubscriptionsNormalSync(), has DELETED records to remove");
		    	}
		 		mDao.removeDeletedSubscriptionRecords();
		 	}
		 	
		 	// The pair's sync is committed even when some subscribes or unsubscribes failed; those
		 	// failures live on in the record state instead.
		 	mDao.commitPreferencesAfterSync(yidAPIparam, producerIdAPIparam);
		}
    }
    
    /**
     * query current record status for given Subscription parameter
     * @return boolean whether subscription is active or not
     */
    public boolean isSubscriptionActive(final RTIPush.Subscription subscription) {
    	boolean activeForQuery = false;
    	
    	try {
    		final int index = mDao.indexOfSubscription(subscription);
	    	if (index == -1) {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "query subscription does not exist");
		    	}
	    		activeForQuery = false;
	    	} else {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "query subscription index is " + index);
		    		Log.d(TAG, "active is " + mDao.isActive(index) + ", token==null is " + (mDao.getToken(index) == null));
		    	}
	    		// Active requires both the flag and a stored token, so records adopted by a first
	    		// sync with a null token count as inactive and are subscribed again.
	    		activeForQuery = mDao.isActive(index) && mDao.getToken(index) != null;
	    	}
    	} catch (JSONException e) {
    		// On a parse error the default false is returned, so handleExclusiveSubscribe would
    		// send a subscribe for this subscription.
    		logJSONException(e, "isSubscriptionActive()");
    	}
    	
    	return activeForQuery;
    }
    
    /**
     * Records the subscribe outcome and then retries pending unsubscribes, passing this
     * subscription on so tokenless user records with the same yid can use its cookie.
     */
    public void onSubscribeComplete(final RTIPush.Subscription subscriptionAPIparam, final RTPushError subscribeResult, final String token, final boolean isSubscriptionActive) {
    	try {
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "onSubscribeComplete(), subscribe result is " + subscribeResult);
	    		Log.d(TAG, "onSubscribeComplete(), subscribe active is " + isSubscriptionActive);
	    	}
	    	
	    	updatePreferenceAfterSubscribe(subscriptionAPIparam, subscribeResult, token, isSubscriptionActive);
	    	
	    	retryForShouldDeleteSubscriptionRecords(subscriptionAPIparam);
    	} catch (JSONException e) {
    		logJSONException(e, "onSubscribeComplete()");
    	}
    }
    
    private void updatePreferenceAfterSubscribe(final RTIPush.Subscription subscriptionAPIparam, final RTPushError subscribeResult, final String token, final boolean isSubscriptionActive) throws JSONException {
    	// When the subscription was already active, no record changes, but the subscription
    	// preferences are still committed.
    	boolean commitPreference = true;
    	
    	if (!isSubscriptionActive) {
	    	final int index = mDao.indexOfSubscription(subscriptionAPIparam);
	    	
	    	// Outcome table: success inserts or reactivates the record with the new token;
	    	// ERR_NETWORK leaves everything as it is; any other error deletes an existing record
	    	// at once.
	    	if (subscribeResult == RTPushError.ERR_OK) { // if success
	    		if (index == -1) {	// if record does not exist
		    		if (Log.sLevel <= android.util.Log.DEBUG) {
			    		Log.d(TAG, "onSubscribeComplete(), insert new ACTIVE record");
			    	}
		    		mDao.insertSubscription(new SubscriptionSchema(subscriptionAPIparam, token, true));
		    	} else {
		    		if (Log.sLevel <= android.util.Log.DEBUG) {
			    		Log.d(TAG, "onSubscribeComplete(), update existing record to ACTIVE");
			    	}
		    		
		    		// The token is replaced before the state flip, and both land in the same
		    		// commit.
		    		mDao.updateToken(index, token);
		    		mDao.updateState(index, true);
		    	}
	    	} else {	// if failure
	    		if (subscribeResult == RTPushError.ERR_NETWORK) {
		    		if (Log.sLevel <= android.util.Log.DEBUG) {
			    		Log.d(TAG, "onSubscribeComplete(), do not update local record");
			    	}
		    		// A network failure keeps the record unchanged and skips the commit.
		    		commitPreference = false;
		    	} else {	// network is available, remove the local record if it exists
		    		if (index != -1) {
		    			if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "onSubscribeComplete(), network avaiable but YQL fails, delete local record");
				    	}
		    			mDao.deleteSubscriptionRecord(index);
		    			// Compacted at once, since this path touches one record and reuses no
		    			// index afterwards.
		    			mDao.removeDeletedSubscriptionRecords();
		    		} else {
		    			if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "onSubscribeComplete(), do not update local record");
				    	}
		    			commitPreference = false;
		    		}
		    	}
	    	}
    	}
    	
    	if (commitPreference) {
    		mDao.commitSubscriptionsPreferences();
    	}
    }

    ////////////////////// RETRY PART //////////////////////
    
    public void checkChannelIdChange() {
    	// Compares the app token now in use with the stored channel id. The first run only stores
    	// it. A change invalidates all subscription and attribute records and commits both the new
    	// and the old id; retryForInvalidAttributes later reads an invalid channel id from the
    	// DAO.
    	try {    	
    		mDao.loadPreferences();
	    	final String channelIdInUse = mSubImpl.mAppToken;
	    	// With no app token there is nothing to compare, and stored state is left as it is.
	    	if (channelIdInUse == null) {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "checkChannelIdChange(), no app token, return directly");
		    	}
	    		return;
	    	}
	    	
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "checkChannelIdChange(), channel id in use is " + channelIdInUse);
	    	}
	    	
	    	if (!mDao.hasChannelId()) {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "checkChannelIdChange(), no channel id in storage");
		    	}
	    		
	    		mDao.commitChannelIdPreferences(channelIdInUse);
	    	} else {
	    		final String oldChannelIdInPreferences = mDao.getChannelId();
		    	if (!channelIdInUse.equals(oldChannelIdInPreferences)) {
		    		if (Log.sLevel <= android.util.Log.DEBUG) {
		        		Log.d(TAG, "checkChannelIdChange(), id changed, old id is " + oldChannelIdInPreferences);
		        	}
		    		
		    		// Both invalidations happen in memory first and reach storage through the
		    		// single commit that follows.
		    		mDao.invalidateSubscriptionRecords();
		    		
		    		mDao.invalidateAttributesRecord();
		    		
		    		mDao.commitPreferenceAfterChannelIdChange(channelIdInUse, oldChannelIdInPreferences);
		    		
		    		if (Log.sLevel <= android.util.Log.DEBUG) {
		        		Log.d(TAG, "checkChannelIdChange(), has committed preferences after channel id change");
		        	}
		    	}
	    	}
    	} catch (JSONException e) {
    		logJSONException(e, "checkChannelIdChange()");
    	}
    }
    
    /**
     * Inactive records are retried first, then records invalidated by a channel id change.
     */
    private void retryForShouldDeleteSubscriptionRecords(final RTIPush.Subscription subscriptionAPIparam) throws JSONException {    	
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "retryForShouldDeleteSubscriptionRecords()");
    	}

    	performRetryForShouldDeleteSubscriptions(subscriptionAPIparam);
    	
    	performRetryForInvalidSubscriptions();
    }
    
    /**
     * Tries to finish the unsubscribe for each INACTIVE record. SUCCESS or HARD_FAILURE ends the
     * attempt and deletes the record, while any other result keeps it for the next retry.
     */
    private void performRetryForShouldDeleteSubscriptions(final RTIPush.Subscription subscriptionAPIparam) throws JSONException {
    	boolean didDeleteAnyRecord = false;
    	
    	final int recordsLength = mDao.getSubscriptionRecordsLength();
    	for (int i = 0; i < recordsLength; i++) {
    		if (!mDao.isActive(i)) {
    			final SubscriptionSchema subscriptionSchema = mDao.getSubscriptionSchema(i);
    			
    			final RTIPush.Subscription subscriptionRecord = subscriptionSchema.subscription;
    			
    			final String producerIdRecord = subscriptionRecord.getEventType();
    			
    			final String tokenRecord = subscriptionSchema.token;
    			// With a token, the unsubscribe needs only the producer id and the token.
    			if (tokenRecord != null) {
    				final RETRY_RESULT retryResult = mSubImpl.sendUnsubscriptionRetry(producerIdRecord, tokenRecord);
    				
    		    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		    		Log.d(TAG, "performRetryForShouldDeleteSubscriptions(), retry unsubscription " + subscriptionRecord.toString());
    		    		Log.d(TAG, "performRetryForShouldDeleteSubscriptions(), retry by token result is " + retryResult);
    		    	}
    		    	
    		    	if (retryResult == RETRY_RESULT.SUCCESS || retryResult == RETRY_RESULT.HARD_FAILURE) {
    		    		didDeleteAnyRecord = true;
    		    		
    		    		mDao.deleteSubscriptionRecord(i);
    		    	}
    			} else {
    				// Without a token the request is rebuilt. Topic records need nothing more.
    				// User records need a cookie, which comes only from a USER API parameter with
    				// the same yid; otherwise the record is skipped this round. Example: a record
    				// for yid X with an API parameter for yid Y is skipped.
    				final String topicRecord = subscriptionRecord.getTopic();
    				
    				RTIPush.Subscription subscriptionParamForRetry = null;
	        		if (subscriptionRecord.getSubscriptionType() == RTIPush.SubscriptionType.TOPIC) {
	        			subscriptionParamForRetry = new RTIPush.TopicSubscription(producerIdRecord, topicRecord);
	        		} else {
	        			final String yidRecord = subscriptionRecord.getYID();
	        			if (subscriptionAPIparam.getSubscriptionType() == RTIPush.SubscriptionType.USER && subscriptionAPIparam.getYID().equals(yidRecord)) {
	        				subscriptionParamForRetry = new RTIPush.UserSubscription(producerIdRecord, subscriptionAPIparam.getYTcookie(), yidRecord, topicRecord);
	        			}
	        		}
	        		
	        		if (subscriptionParamForRetry != null) {
	        			final RETRY_RESULT retryResult = mSubImpl.sendUnsubscriptionRetry(subscriptionParamForRetry);
	        			
	        			if (Log.sLevel <= android.util.Log.DEBUG) {
	        				Log.d(TAG, "performRetryForShouldDeleteSubscriptions(), retry unsubscription " + subscriptionParamForRetry.toString());
	        	    		Log.d(TAG, "performRetryForShouldDeleteSubscriptions(), retry with no token, result is " + retryResult);
	        			}
		    			
		    			if (retryResult == RETRY_RESULT.SUCCESS || retryResult == RETRY_RESULT.HARD_FAILURE) {
		    				didDeleteAnyRecord = true;
		    				
		    				mDao.deleteSubscriptionRecord(i);
		    			}
	        		}
    			}
    		}
    	}
    	
    	// write preference if record(s) have finally deleted
    	if (didDeleteAnyRecord) {
    		if (Log.sLevel <= android.util.Log.DEBUG) {
        		Log.d(TAG, "performRetryForShouldDeleteSubscriptions(), has records to delete");
        	}
    		
    		// Compacting after the loop keeps index i valid while iterating, and the commit
    		// happens only when something was removed.
    		mDao.removeDeletedSubscriptionRecords();
    		mDao.commitSubscriptionsPreferences();
    	}
    }
    
    /**
     * Invalid records without a token cannot be unsubscribed by token and are dropped at once; the
     * rest are retried by event type and token, and are dropped on SUCCESS or HARD_FAILURE.
     */
    private void performRetryForInvalidSubscriptions() throws JSONException {
    	boolean didDeleteAnyRecord = false;
    	
    	final int invalidRecordsLength = mDao.getInvalidSubscriptionRecordsLength();
    	
    	for (int i = 0; i < invalidRecordsLength; i++) {
    		final String token = mDao.getInvalidSubscriptionToken(i);
    		if (token == null) {
    			mDao.deleteInvalidSubscription(i);
    			didDeleteAnyRecord = true;
    		} else {
    			final SubscriptionSchema subscriptionSchema = mDao.getInvalidSubscriptionSchema(i);
    			final RETRY_RESULT retryResult = mSubImpl.sendUnsubscriptionRetry(subscriptionSchema.subscription.getEventType(), token);
    			
    			if (Log.sLevel <= android.util.Log.DEBUG) {
    				Log.d(TAG, "performRetryForInvalidSubscriptions(), retry result is " + retryResult);
    			}
    			
    			if (retryResult == RETRY_RESULT.SUCCESS || retryResult == RETRY_RESULT.HARD_FAILURE) {
    				mDao.deleteInvalidSubscription(i);
    				didDeleteAnyRecord = true;
    			}
    		}
    	}
    	
    	if (didDeleteAnyRecord) {
    		if (Log.sLevel <= android.util.Log.DEBUG) {
        		Log.d(TAG, "performRetryForInvalidSubscriptions(), has invalid records to delete");
        	}
    		
    		mDao.removeDeletedInvalidSubscriptionRecords();
    		mDao.commitInvalidSubscriptionsPreferences();
    	}
    }
    
    ////////////////////// UNSUBSCRIBE PART //////////////////////

    public boolean shouldCallUnsubscribeYQL(final RTIPush.Subscription subscriptionAPIparam) {
    	// Before the first sync for the pair, local records do not reflect the server, so the
    	// unsubscribe is always sent; after it, it is sent only when a local record exists.
    	// Example: a synced pair with no matching record gives false.
    	boolean shouldCallUnsubscribe = true;
    	try {
	    	if (!mDao.hasSyncTime(subscriptionAPIparam.getYID(), subscriptionAPIparam.getEventType())) {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "isSubscriptionExisting(), first sync not done");
		    	}
	    		
	        	shouldCallUnsubscribe = true;
	    	} else {
	    		final int index = mDao.indexOfSubscription(subscriptionAPIparam);
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "query subscription index is " + index);
		    	}
	    		
	    		shouldCallUnsubscribe = (index != -1);
	    	}
    	} catch (JSONException e) {
    		// On a parse error the default true stands, so the unsubscribe is still sent.
    		logJSONException(e, "isSubscriptionExisting()");
    	}
    	
    	return shouldCallUnsubscribe;
    }

    public void onUnsubscribeComplete(final RTIPush.Subscription subscriptionAPIparam, final RTPushError unsubscribeResult, final boolean shouldCallUnsubscribeYQL) {
    	try {
	    	// When the request was skipped, records are left as they are, but the retries below
	    	// still run.
	    	if (shouldCallUnsubscribeYQL) {
	    		boolean commitPreference = true;
	    		
		    	final int index = mDao.indexOfSubscription(subscriptionAPIparam);
		    	// Success deletes and compacts an existing record. Failure leaves an INACTIVE
		    	// record, either by inserting one with a null token or by flipping an active one,
		    	// and that record is then retried by performRetryForShouldDeleteSubscriptions.
		    	if (unsubscribeResult == RTPushError.ERR_OK) {
		    		if (index == -1) {
		    			if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "onUnsubscribeComplete(), record does not exist and unsubscribe success, no update");
				    	}
		    			commitPreference = false;
		    		} else {
		    			if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "onUnsubscribeComplete(), delete local record");
				    	}
		        		
		        		mDao.deleteSubscriptionRecord(index);
		        		mDao.removeDeletedSubscriptionRecords();
		    		}
		    	} else {
		    		if (index == -1) {
		    			if (Log.sLevel <= android.util.Log.DEBUG) {
				    		Log.d(TAG, "onUnsubscribeComplete(), record does not exist and unsubscribe failure, insert an INACTIVE record");
				    	}
		    			
		    			mDao.insertSubscription(new SubscriptionSchema(subscriptionAPIparam, null, false));
		    		} else {
		    			if (mDao.isActive(index)) {
		    				if (Log.sLevel <= android.util.Log.DEBUG) {
					    		Log.d(TAG, "onUnsubscribeComplete(), record is ACTIVE and unsubscribe failure, update to INACTIVE");
					    	}
		    				
		    				mDao.updateState(index, false);
		    			} else {
		    				if (Log.sLevel <= android.util.Log.DEBUG) {
					    		Log.d(TAG, "onUnsubscribeComplete(), record is INACTIVE and unsubscribe failure, no update");
					    	}
		    				
		    				// An already inactive record gets no change and no commit.
		    				commitPreference = false;
		    			}
		    		}
		    	}
		    	
		    	if (commitPreference) {
		    		mDao.commitSubscriptionsPreferences();
		    	}
	    	}

	    	retryForShouldDeleteSubscriptionRecords(subscriptionAPIparam);
    	} catch (JSONException e) {
    		logJSONException(e, "onUnsubscribeComplete()");
    	}
    	
    }
    
    ////////////////////// SYNC ATTRIBUTES PART //////////////////////

    public void syncAttributes() {
    	try {
    		mDao.loadPreferences();
    		
    		// Attributes share one global sync time, not one per yid or producer.
    		final SYNC_STATUS syncStatus = checkAttributesSyncStatus();
        	if (Log.sLevel <= android.util.Log.DEBUG) {
        		Log.d(TAG, "syncAttributes(), sync status is " + syncStatus);
        	}
        	
        	if (syncStatus == SYNC_STATUS.FIRST_SYNC_NEEDED) {
        		doAttributesFirstSync();
        	} else if (syncStatus == SYNC_STATUS.NORMAL_SYNC_NEEDED) {
        		doAttributesNormalSync();
        	}
    	} catch (JSONException e) {
    		logJSONException(e, "syncAttributes()");
    	}
    }
    
    private SYNC_STATUS checkAttributesSyncStatus() {
    	SYNC_STATUS status;
    	
    	if (!mDao.hasAttributesSyncTime()) {
    		status = SYNC_STATUS.FIRST_SYNC_NEEDED;
    	} else {
    		// The same ten-day rule applies: a sync 10 days ago gives exactly 864,000,000, which
    		// is NORMAL.
    		final long yidProducerIdSyncTime = mDao.getAttributesSyncTime();
    		final long interval = System.currentTimeMillis() - yidProducerIdSyncTime;
    		if (interval >= TEN_DAY_INTERVAL) {
    			status = SYNC_STATUS.NORMAL_SYNC_NEEDED;
    		} else {
    			status = SYNC_STATUS.NO_SYNC_NEEDED;
    		}
    	}
    	
    	return status;
    }
    
    /**
     * Adopts server attributes as set-success unless the key already has a local state. Example:
     * server {a:1, b:2} with b in set-failure adds only a:1.
     */
    private void doAttributesFirstSync() throws JSONException {
    	final Map<String, String> attributesMapAtServer = new HashMap<String, String>(); 
    	final RTPushError listAttributesResult = mSubImpl.sendListAttributesRequest(attributesMapAtServer);
    	
    	// Stored whether the list request succeeded or failed.
    	mAttributesFirstSyncResult = listAttributesResult;
    	
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "doAttributesFirstSync(), list attributes is " + listAttributesResult);
    	}
    	
    	// A failed list stamps no sync time, so the next syncAttributes repeats the first sync.
    	if (listAttributesResult == RTPushError.ERR_OK) {	
	    	// remove those attributes that are in SET_SUCCESS/SET_FAILURE/UNSET_FAILURE
    		final Map<String, String> attributesMapToInsert = excludeAttributesInLocalRecord(attributesMapAtServer);
	    	
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "doAttributesFirstSync(), will insert attributes " + attributesMapToInsert);
	    	}
		
	    	mDao.updateSetSuccessAttributes(attributesMapToInsert);
	    	
			mDao.commitAttributesAndUpdateSyncTime(System.currentTimeMillis());
		}
    }
    
    /**
     * Returns a new map of the server entries whose key is in none of the three local collections;
     * only keys are compared, never values.
     */
    private Map<String, String> excludeAttributesInLocalRecord(final Map<String, String> attributesMap) throws JSONException {
    	final Map<String, String> attributesMapAfterExclude = new HashMap<String, String>();
    	
    	final Map<String, String> setSuccessAttributesMap = mDao.getSetSuccessAttributes();
    	final Map<String, String> setFailureAttributesMap = mDao.getSetFailureAttributes();
    	final Set<String> unsetFailureAttributesKeySet = mDao.getUnsetFailureAttributesKeySet();
    	
    	for (final Map.Entry<String, String> each : attributesMap.entrySet()) {
    		final String key = each.getKey();
    		if (setSuccessAttributesMap.containsKey(key) || setFailureAttributesMap.containsKey(key) 
				|| unsetFailureAttributesKeySet.contains(key)) {
    			continue;
    		}
    		
    		attributesMapAfterExclude.put(key, each.getValue());
    	}
    	
    	return attributesMapAfterExclude;
    }
    
    /**
     * Runs two steps. Server keys unknown locally are unset at the server, and a failure records
     * them as unset-failure. Then every set-success attribute is sent again, and a failure moves
     * those attributes to set-failure. After a successful list the sync time is stamped whatever
     * the unset and reset requests return.
     */
    private void doAttributesNormalSync() throws JSONException {
    	final Map<String, String> attributesMapAtServer = new HashMap<String, String>(); 
    	final RTPushError listAttributesResult = mSubImpl.sendListAttributesRequest(attributesMapAtServer);
    	
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "doAttributesNormalSync(), list attributes is " + listAttributesResult);
    	}
    	
    	if (listAttributesResult == RTPushError.ERR_OK) {    	
			// unset	
			final Set<String> attributesKeySetToUnset = excludeAttributesInLocalRecord(attributesMapAtServer).keySet();
			
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "doAttributesNormalSync(), will unset attributes " + attributesKeySetToUnset);
	    	}
			
			// An empty key set skips the request.
			if (attributesKeySetToUnset.size() > 0) {
				final RTPushError unsetAttributesResult = mSubImpl.sendUnsetAttributesRequestForErrorCode(attributesKeySetToUnset);
				if (unsetAttributesResult != RTPushError.ERR_OK) {
					mDao.updateUnsetFailureAttributes(attributesKeySetToUnset);
				}
			}
			
			// reset
			final Map<String, String> attributesMapToReset = mDao.getSetSuccessAttributes();
			
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "doAttributesNormalSync(), will reset attributes " + attributesMapToReset);
	    	}
			
			if (attributesMapToReset.size() > 0) {
				final RTPushError resetAttributesResult = mSubImpl.sendSetAttributesRequestForErrorCode(attributesMapToReset);
				if (resetAttributesResult != RTPushError.ERR_OK) {
					// Removing from set-success before adding to set-failure leaves each key in
					// only one of the two maps.
					mDao.removeSetSuccessAttributes(attributesMapToReset.keySet());
					mDao.updateSetFailureAttributes(attributesMapToReset);
				}
			}
			
			mDao.commitAttributesAndUpdateSyncTime(System.currentTimeMillis());
    	}
    }
    
    ////////////////////// SET ATTRIBUTES PART //////////////////////
    
    public boolean areAttributesSetSuccess(final Map<String, String> attributesMapAPIparam) {
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "areAttributesSetSuccess()");
    	}
    	
    	// Removes from the caller's map every entry whose key and value equal a set-success entry,
    	// then returns true only if nothing is left, so the map afterwards holds only the entries
    	// still needing a set. Example: param {a:1, b:2} and set-success {a:1, b:3}: a is removed,
    	// b:2 stays, and the result is false. An empty param gives true, and a parse error gives
    	// false.
    	boolean setSuccess = false;
    	
    	try {
	    	final Map<String, String> setSuccessAttributesMap = mDao.getSetSuccessAttributes();
	    	
	    	// remove record(s) that exist in set-success map
	    	for (final Map.Entry<String, String> each : setSuccessAttributesMap.entrySet()) {
	    		final String key = each.getKey();
	    		if (attributesMapAPIparam.containsKey(key) && attributesMapAPIparam.get(key).equals(each.getValue())) {
	    			attributesMapAPIparam.remove(key);
	    		}
	    	}
	    	
	    	setSuccess = attributesMapAPIparam.size() <= 0;
    	} catch (JSONException e) {
    		logJSONException(e, "areAttributesSetSuccess()");
    	}
    	
    	return setSuccess;
    }
    
    public void onSetAttributesComplete(final Map<String, String> attributesMapAPIparam, final RTPushError setAttributesResult, final boolean areAttributesSetSuccess) {    	
    	if (Log.sLevel <= android.util.Log.DEBUG) {
			Log.d(TAG, "onSetAttributesComplete()");
		}
    	
    	try {
	    	// When everything was already set, no request result is recorded, but the retries
	    	// below still run.
	    	if (!areAttributesSetSuccess) {
		    	if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "onSetAttributesComplete(), YQL result is " + setAttributesResult);
		    	}
		    	
		    	// Success moves the keys into set-success and failure moves them into set-failure;
		    	// either way a set clears any pending unset for the same keys.
		    	if (setAttributesResult == RTPushError.ERR_OK) {	// success
		        	mDao.updateSetSuccessAttributes(attributesMapAPIparam);
		    		mDao.removeSetFailureAttributes(attributesMapAPIparam.keySet());
		    	} else {	// failure
		    		mDao.removeSetSuccessAttributes(attributesMapAPIparam.keySet());
		    		mDao.updateSetFailureAttributes(attributesMapAPIparam);
		    	}
		    	
		    	mDao.removeUnsetFailureAttributes(attributesMapAPIparam.keySet());
		    	
		    	mDao.commitAttributes();
		    }
		    
		    retryForAttributes();
	    	} catch (JSONException e) {
	    		logJSONException(e, "onSetAttributesComplete()");
	    	}
    }
    
    ////////////////////// ATTRIBUTES RETRY PART //////////////////////
    
    private void retryForAttributes() throws JSONException {
    	if (Log.sLevel <= android.util.Log.DEBUG) {
    		Log.d(TAG, "retryForAttributes()");
    	}
    	
    	// Failed sets are retried first, then failed unsets, then attributes left under an
    	// invalidated channel id.
    	retryForSetFailureAttributes();

    	retryForUnsetFailureAttributes();
    	
    	retryForInvalidAttributes();
    }
    
    /**
     * All failed sets go out in one retry. SUCCESS moves them to set-success, HARD_FAILURE drops
     * them without marking success, and any other result keeps them.
     */
    private void retryForSetFailureAttributes() throws JSONException {
    	final Map<String, String> attributesMapToRetrySet = mDao.getSetFailureAttributes();
    	
    	if (attributesMapToRetrySet.size() > 0) {
	    	final RETRY_RESULT retryResult = mSubImpl.sendSetAttributesRetry(attributesMapToRetrySet);
	    	
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "retryForSetFailureAttributes(), retry result is " + retryResult);
	    	}
	    	
	    	if (retryResult == RETRY_RESULT.SUCCESS || retryResult == RETRY_RESULT.HARD_FAILURE) {
	    		mDao.removeSetFailureAttributes(attributesMapToRetrySet.keySet());
	    		
	    		if (retryResult == RETRY_RESULT.SUCCESS) { // retry success
	    			mDao.updateSetSuccessAttributes(attributesMapToRetrySet);
	    		}
	    		
	    		mDao.commitAttributes();
	    	}
    	}
    }
    
    /**
     * All failed unsets go out in one retry, and the keys are dropped on SUCCESS or HARD_FAILURE.
     */
    private void retryForUnsetFailureAttributes() throws JSONException {
    	final Set<String> attributesKeySetToRetryUnset = mDao.getUnsetFailureAttributesKeySet();
    	
    	if (attributesKeySetToRetryUnset.size() > 0) {
	    	final RETRY_RESULT retryResult = mSubImpl.sendUnsetAttributesRetry(attributesKeySetToRetryUnset);
	    	
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "retryForUnsetFailureAttributes(), unset retry result is " + retryResult);
	    	}
	    	
	    	if (retryResult == RETRY_RESULT.SUCCESS || retryResult == RETRY_RESULT.HARD_FAILURE) {
	    		mDao.removeUnsetFailureAttributes(attributesKeySetToRetryUnset);
	    		
	    		mDao.commitAttributes();
	    	}
    	}
    }
    
    /**
     * Runs only when both an invalid channel id and keys exist, and sends the unset for that old
     * channel id; it declares no JSONException.
     */
    private void retryForInvalidAttributes() {
    	final String invalidChannelId = mDao.getInvalidChannelId();
    	final Set<String> invalidAttributesKeySet = mDao.getInvalidAttributes();

		if (invalidChannelId != null && invalidAttributesKeySet.size() > 0) {
	    	final RETRY_RESULT retryResult = mSubImpl.sendUnsetAttributesRetry(invalidChannelId, invalidAttributesKeySet);
	    	
	    	if (Log.sLevel <= android.util.Log.DEBUG) {
	    		Log.d(TAG, "retryForInvalidAttributes(), unset retry result is " + retryResult);
	    	}
	    	
	    	if (retryResult == RETRY_RESULT.SUCCESS || retryResult == RETRY_RESULT.HARD_FAILURE) {
	    		mDao.removeInvalidAttributes(invalidAttributesKeySet);
				mDao.commitInvalidAttributesPreferences();
	    	}
    	}
    }

    ////////////////////// DATA SCHEMA PART //////////////////////
    
	static class SubscriptionSchema {
		
		/**
		 * Compared by Subscription equality when records are matched against requests and server
		 * lists.
		 */
		public final RTIPush.Subscription subscription;
		
		/**
		 * Null when the record was created without a subscribe response, that is from a server
		 * list or after a failed unsubscribe.
		 */
		public final String token;
		
		/**
		 * False marks a record whose unsubscribe the retry pass should finish.
		 */
		public final boolean active;
		
		public SubscriptionSchema(final RTIPush.Subscription sub, final String token, final boolean active) {
			this.subscription = sub;
			this.token = token;
			this.active = active;
		}
	}
    
    ////////////////////// UTILITY METHOD PART //////////////////////
    
    private static void logJSONException(final JSONException e, final String methodName) {
    	// Logged only when the level allows warnings, with the stack trace after the method name.
    	if (Log.sLevel <= android.util.Log.WARN) {
    		Log.w(TAG, methodName + "\n" + android.util.Log.getStackTraceString(e));
    	}
    }
    
    /**
     * Non-topic subscriptions are rebuilt as user subscriptions carrying the given cookie while
     * keeping the event type, yid and topic; topic subscriptions are returned as they are.
     */
    private static Subscription addCookieForSubscriptionParam(final Subscription subscriptionParam, final String yTCookie) {
    	if (subscriptionParam.getSubscriptionType() != SubscriptionType.TOPIC) {
    		return new RTIPush.UserSubscription(subscriptionParam.getEventType(), yTCookie, subscriptionParam.getYID(), subscriptionParam.getTopic());
    	} else {
    		return subscriptionParam;
    	}
    }
    
    private static boolean equals(final String s1, final String s2) {
    	// Null-safe: two nulls are equal, and null is never equal to a non-null string.
    	return s1 == null ? s2 == null : s1.equals(s2);
    }
    
    ////////////////////// EXCLUSIVE SUBSCRIPTION PART //////////////////////
    
    public RTPushError handleExclusiveSubscribe(Set<Subscription> subscriptionsSetAPIparam, final String eventTypeAPIparam) {   
    	// Makes the given set the only subscriptions for the event type. It syncs, marks extra
    	// records inactive, subscribes the missing ones, retries unsubscribes and then verifies.
    	// ERR_OK comes only from a passing verification, and a parse error gives
    	// ERR_EXCLUSIVE_SUBSCRIBE.
    	try {
    		// first sync topic
    		mDao.loadPreferences();
    		// Each pivot is the first subscription of its type in the set's iteration order, and
    		// its yid and event type decide which sync time is checked; topic is synced before
    		// user.
    		final Subscription topicSubscriptionPivot = getFirstSubscriptionPerType(subscriptionsSetAPIparam, SubscriptionType.TOPIC);
    		if (topicSubscriptionPivot != null) {
    			syncSubscriptions(topicSubscriptionPivot);
    		}
    		
    		// then sync user
    		final Subscription userSubscriptionPivot = getFirstSubscriptionPerType(subscriptionsSetAPIparam, SubscriptionType.USER);
    		if (userSubscriptionPivot != null) {
    			syncSubscriptions(userSubscriptionPivot);
    		}

	    	// step 1: mark the subscription that should be deleted as record status
    		final int recordsLength = mDao.getSubscriptionRecordsLength();
    		
	    	for (int i = 0; i < recordsLength; i++) {
	    		final SubscriptionSchema subscriptionSchema = mDao.getSubscriptionSchema(i);
	    		
	    		final RTIPush.Subscription subscription = subscriptionSchema.subscription;
	    		
	    		// Records of other event types are never touched.
	    		if (subscription.getEventType().equals(eventTypeAPIparam)) {	// producer-id is the same
	    			if (!subscriptionsSetAPIparam.contains(subscription)) {	// this local record is not in the latest subscription list, should be marked as SHOULD_DELETE
	    				if (Log.sLevel <= android.util.Log.DEBUG) {
	    					Log.d(TAG, "handleExclusiveSubscribe(), find subscription " + subscription + " that should be marked as SHOULD_DELETE");
	    				}
	    				
	    				// Marking the record inactive queues it for the retry in step 3.
	    				mDao.updateState(i, false);
	    			}
	    		}
	    	}
	    	
	    	// persist the state changes
	    	mDao.commitSubscriptionsPreferences();
	    	
	    	// step 2: subscribe those should be active
	    	for (Subscription each : subscriptionsSetAPIparam) {
	    		// isSubscriptionActive requires a token, so records adopted by a sync without one
	    		// are subscribed again here.
	    		final boolean subscriptionIsActive = isSubscriptionActive(each);
	    		if (subscriptionIsActive) {
	    			if (Log.sLevel <= android.util.Log.DEBUG) {
	    				Log.d(TAG, "handleExclusiveSubscribe(), subscription " + each + " is already active");
	    			}
	    			
	    			continue;
	    		}
	    		
	    		final OnePushSubscribeResponse subscribeResponse = mSubImpl.sendSubscriptionRequest(each);
	    		
	    		// Passing false as the active flag below makes updatePreferenceAfterSubscribe
	    		// apply its full outcome table, including the commit.
	    		final RTPushError subscribeResult = subscribeResponse.errorCode;
	    		
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "handleExclusiveSubscribe(), subscribe result is " + subscribeResult);
		    	}
	    		
	    		// update preference 
	    		updatePreferenceAfterSubscribe(each, subscribeResult, subscribeResponse.token, false);
	    	}
	    	
	    	// step 3: retry unsubscribing the records marked inactive
	    	final Subscription subscriptionParamToRetry;
	    	// The user pivot supplies the cookie and yid for tokenless user records. Without one,
	    	// a TopicSubscription is passed, and because the retry consults its parameter only for
	    	// user records, tokenless user records are skipped.
	    	if (userSubscriptionPivot != null) {
	    		subscriptionParamToRetry = userSubscriptionPivot;
	    	} else {
	    		subscriptionParamToRetry = new RTIPush.TopicSubscription(eventTypeAPIparam, "topic");
	    	}
	    	performRetryForShouldDeleteSubscriptions(subscriptionParamToRetry);
	    	
	    	// step 4: check that the local records for the producer-id match the requested subscriptions
	    	if (isExclusiveSubscribeSuccessful(subscriptionsSetAPIparam, eventTypeAPIparam)) {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "unsubscribe unwanted subscriptions is success");
		    	}
	    		
	    		return RTPushError.ERR_OK;
	    	} else {
	    		if (Log.sLevel <= android.util.Log.DEBUG) {
		    		Log.d(TAG, "unsubscribe unwanted subscriptions is failure");
		    	}
	    		
	    		return RTPushError.ERR_EXCLUSIVE_SUBSCRIBE;
	    	}
    	} catch (JSONException e) {
    		logJSONException(e, "handleExclusiveSubscribe()");
    		// A parse error at any step reports failure, though changes committed by earlier steps
    		// remain.
    		return RTPushError.ERR_EXCLUSIVE_SUBSCRIBE;
    	}
    }
    
    /**
     * Returns null when no subscription of that type is present.
     */
    private static Subscription getFirstSubscriptionPerType(final Set<Subscription> subscriptions, final SubscriptionType type) {
    	for (Subscription each : subscriptions) {
    		if (each.getSubscriptionType() == type) {
    			return each;
    		}
    	}
    	
    	return null;
    }
    
    // check that the local records for the event type are all active and match the requested set exactly
    private boolean isExclusiveSubscribeSuccessful(final Set<Subscription> subscriptionsSetAPIparam, final String eventTypeAPIparam) throws JSONException {
    	// Fails on the first record of the event type that is not requested or not active; the
    	// token is not checked. Each passing record is removed from the caller's set, so success
    	// means every requested subscription had exactly one active record. Example: request {A,B}
    	// with records A active and C fails at C. With A and B both active the set ends empty and
    	// the result is true. A second record for A fails, since A was already removed.
    	boolean isSuccess = false;
    	final int recordsLength = mDao.getSubscriptionRecordsLength();
    	for (int i = 0; i < recordsLength; i++) {
    		final SubscriptionSchema subscriptionSchema = mDao.getSubscriptionSchema(i);
    		
    		final RTIPush.Subscription subscriptionRecord = subscriptionSchema.subscription;
    		
    		final String producerIdRecord = subscriptionRecord.getEventType();
    		if (producerIdRecord.equals(eventTypeAPIparam)) {
    			// should unsubscribe but record exists, when synchronize, mark record as SHOULD_DELETE or unsubscribe failure
    			if (!subscriptionsSetAPIparam.contains(subscriptionRecord)) {
    				if (Log.sLevel <= android.util.Log.DEBUG) {
        			    Log.d(TAG, "should unsubscribe but record still exists");
    				}
        			
    				return isSuccess;
    			}
    			
    			// should subscribe but record is not active
    			if (!subscriptionSchema.active) {
    				if (Log.sLevel <= android.util.Log.DEBUG) {
        			    Log.d(TAG, "should subscribe but record is not active");
    				}
    				
    				return isSuccess;
    			}
    			
    			subscriptionsSetAPIparam.remove(subscriptionRecord);
    		}
    	}
    	
    	// subscriptionsSetAPIparam should be empty
    	if (subscriptionsSetAPIparam.size() > 0) {    		
    		if (Log.sLevel <= android.util.Log.DEBUG) {
			    Log.d(TAG, "should subscribe but record does not exist");
			}
    		
    		return isSuccess;
    	} else {
    		return true;
    	}
    }
    
}
