/*
 * Builds the device's phone contacts, sends their numbers to the app server, and splits the result
 * into contacts the server returned and device contacts left to invite. loadGroupContacts resets
 * the shared state and returns an Observable that does nothing until subscribed. On subscribe it
 * reads device contacts into mLocalContacts, keyed by phone number, then asks the server about
 * those numbers. When the server call completes, the current user is dropped from the server list,
 * and each local entry whose number the server returned is merged into that server contact and
 * removed from the local map.
 */
package com.yahoo.presto.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.squidi.DependencyInjectionService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class PrestoDeviceContactsManager {

    private Context mContext = null;
    /**
     * Device contacts keyed by phone number. A later contact with the same number replaces an
     * earlier one, and a contact whose number rows were empty sits under the null key.
     */
    private HashMap<String, PrestoContact> mLocalContacts = null;
    /**
     * Replaced outright by the server's list in onNext, so a list handed out earlier by
     * getContacts is not the one filtered afterwards.
     */
    private List<PrestoContact> mAppServerContacts = null;
    private boolean isLoadingComplete = false;

    public PrestoDeviceContactsManager() {
        mContext = DependencyInjectionService.getInstance(Context.class);
        mLocalContacts = new HashMap<>();
        mAppServerContacts = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy; the lock is held only while the field is read.
     */
    public final List<PrestoContact> getContacts() {
        synchronized (mAppServerContacts) {
            return mAppServerContacts;
        }
    }

    public boolean isLoadingComplete() {
        return isLoadingComplete;
    }

    // Returns the local device contacts that were not matched by the app server
    public final List<PrestoContact> getContactsToInvite() {
        ArrayList<PrestoContact> toInvitePrestoContacts;
        if (mLocalContacts == null) {
            toInvitePrestoContacts = new ArrayList<>();
        } else {
            synchronized (mLocalContacts) {
                // Copies the values under the map's lock. After a completed load this holds only
                // the device contacts the server did not return.
                toInvitePrestoContacts = new ArrayList<>(mLocalContacts.values());
            }
        }
        return toInvitePrestoContacts;
    }

    /**
     * Both collections are cleared at once, but device and server work wait until the Observable
     * is subscribed and run on the subscribing thread. The Observable emits no items: it only
     * completes, or errors if the server call fails.
     */
    public Observable<Boolean> loadGroupContacts() {
        mLocalContacts.clear();
        mAppServerContacts.clear();
        isLoadingComplete = false;
        Observable<Boolean> onboardContactsObservable = Observable.create(
                new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber subscriber) {
                        buildLocalContacts();
                        // With no device contacts that have a phone number there is nothing to
                        // send, so the load is marked complete without a server call.
                        if (mLocalContacts.size() > 0) {
                            requestContactsFromAppServer(subscriber);
                        } else {
                            isLoadingComplete = true;
                            subscriber.onCompleted();
                        }
                    }
                });
        return onboardContactsObservable;
    }

    // Helper method to fetch all local contacts with numbers from the device
    private void buildLocalContacts() {

        if (mLocalContacts != null) {
            mLocalContacts = new HashMap<>();
        }

        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // Assumes the query returns a cursor; a null here would throw. This cursor is closed once
        // all rows are read.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                long id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Go through the phone numbers of the contact; the last one read is kept
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    String phoneNumber = null;

                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
                    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                            contactPhotoUri);
                    Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
                    while (pCur.moveToNext()) {
                        int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        } else {
                            phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        }
                    }
                    pCur.close();

                    String firstName = null;
                    String lastName = null;
                    if (name != null) {
                        // Splits on single spaces and keeps the first and last words: "Ann Marie
                        // Lee" gives first name "Ann" and last name "Lee", while a one-word name
                        // leaves the last name null.
                        String[] nameArr = name.split(" ");
                        firstName = nameArr[0];
                        if (nameArr.length > 1) {
                            lastName = nameArr[nameArr.length - 1];
                        }
                    }
                    PrestoContact prestoContact = new PrestoContact(firstName, phoneNumber, photo, id, lastName, "");
                    // The phone number is the key that removeDuplicateContacts later matches
                    // against the server's contacts.
                    mLocalContacts.put(prestoContact.getPhoneNumber(), prestoContact);
                }
            }
        }
        cur.close();
    }

    // Helper method to check list of contacts from appserver with the local contacts
    private void requestContactsFromAppServer(final Subscriber subscriber) {

        List<String> phoneNumbers = new ArrayList<>();
        // Every non-null key in the local map is sent; a null number from a contact whose number
        // rows were empty is skipped.
        Iterator iterator = mLocalContacts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            if (pair.getKey() != null) {
                phoneNumbers.add(pair.getKey().toString());
            }
        }

        // observeOn moves every callback below to the Android main thread, so the merge steps and
        // the caller's onCompleted or onError run there.
        NetworkUtil.onboardContacts(phoneNumbers)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<PrestoContact>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                        isLoadingComplete = true;
                    }

                    @Override
                    public void onCompleted() {
                        // Both filtering steps finish before the caller's onCompleted, so code
                        // reacting to completion sees the final server list and the reduced invite
                        // map.
                        removeCurrentUser();
                        removeDuplicateContacts();
                        isLoadingComplete = true;
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(List<PrestoContact> prestoContacts) {
                        // Each emitted list replaces the previous one, so only the last list the
                        // server emits is kept.
                        mAppServerContacts = prestoContacts;
                    }
                });
    }

    // Removes the current user from contacts list
    private void removeCurrentUser() {
        String userId = AccountUtils.getuserId(mContext);
        // Removes at most one entry, the first whose user id equals the current account's. The
        // loop breaks right after remove because iterating on after changing the list this way
        // could throw ConcurrentModificationException.
        for (PrestoContact prestoContact : mAppServerContacts) {
            if (prestoContact.getUserId().equals(userId)) {
                mAppServerContacts.remove(prestoContact);
                break;
            }
        }
    }

    // Copies local names and avatars onto matching server contacts and drops those from the local list
    private void removeDuplicateContacts() {
        // Only the local map changes inside the loop, so iterating the server list is undisturbed.
        // Example: a server contact whose number is also stored locally takes the local first
        // name, last name and photo, and that number leaves the invite list.
        if (mAppServerContacts.size() > 0 && mLocalContacts.size() > 0) {
            for (PrestoContact prestoContact : mAppServerContacts) {
                if (mLocalContacts.containsKey(prestoContact.getPhoneNumber())) {
                    PrestoContact localContact = mLocalContacts.get(prestoContact.getPhoneNumber());
                    prestoContact.setFirstName(localContact.getFirstName());
                    prestoContact.setLastName(localContact.getLastName());
                    prestoContact.setAvatarBitmap(localContact.getAvatarBitmap());
                    mLocalContacts.remove(prestoContact.getPhoneNumber());
                }
            }
        }
    }
}
