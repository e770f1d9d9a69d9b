/*
 * Checks that PrestoDeviceContactsManager splits the device address book into app users and people
 * to invite. AddressBook is registered as the contacts provider and answers three kinds of query
 * by URI: phone rows, a photo, and the contact list. The test registers Bob's phone number on
 * StandInServer under one account, then signs another user in and loads the contacts. It waits
 * with TestHost.await until loading completes, then expects Bob as an app user with a split name
 * and a photo, and Zed as the only person to invite.
 */
package com.yahoo.presto.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.yahoo.presto.TestHost;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.squidi.DependencyInjectionService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.Subscriber;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoDeviceContactsManagerTest {

    /** The device's address book: Bob, whose number the app server knows, and Zed, with photos. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Phone queries are matched by URI prefix. The first selection argument is taken as
            // the contact id, so contact 1 gets Bob's registered number and any other contact gets
            // a number the server was never given.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
                phones.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                        "1".equals(selectionArgs[0]) ? "+14155550123" : "+14155550999"});
                return phones;
            }
            // Any other URI with more than one path segment is answered as a photo request.
            if (uri.getPathSegments().size() > 1) {
                MatrixCursor photo = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
                // An 8 by 8 image, whose width the test later checks on the avatar.
                photo.addRow(new Object[]{png()});
                return photo;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // Both contacts report a phone number, so both go on to the phone query.
            contacts.addRow(new Object[]{1L, "Bob A Lee", "1"});
            contacts.addRow(new Object[]{2L, "Zed", "1"});
            return contacts;
        }

        private static byte[] png() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The PNG is encoded with the JVM's ImageIO, since the test runs on the desktop
                // JVM.
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are answered; the other operations return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void theAddressBookIsSplitIntoAppUsersAndPeopleToInvite() throws Exception {
        StandInServer server = StandInServer.start();
        String bob = TestHost.signIn("bob-with-phone");
        // Registration, then validation with the code the server issued for Bob and the bare
        // digits, links the number to Bob's account; blocking makes both finish before the address
        // book is read.
        NetworkUtil.phoneNumRegistration(bob, "+1 415 555 0123").toBlocking().single();
        NetworkUtil.phoneNumValidationCode(bob, "+1 415 555 0123", server.app.verificationCode(bob, "14155550123"))
                .toBlocking().single();
        // The second sign-in makes the contacts load for this user, with Bob as another known
        // user.
        TestHost.signIn("ann-with-friends");
        // Registers AddressBook under the contacts authority, so the manager's resolver queries
        // reach it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        final PrestoDeviceContactsManager manager = DependencyInjectionService.getInstance(PrestoDeviceContactsManager.class);
        manager.loadGroupContacts().subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error fails the test instead of being dropped.
                throw new AssertionError(e);
            }

            @Override
            public void onNext(Boolean aBoolean) {
            }
        });
        TestHost.await("the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isLoadingComplete();
            }
        });

        List<PrestoContact> users = manager.getContacts();
        assertEquals(1, users.size());
        assertEquals(bob, users.get(0).getUserId());
        // The display name Bob A Lee yields first name Bob and last name Lee; the middle part is
        // not used.
        assertEquals("Bob", users.get(0).getFirstName());
        assertEquals("Lee", users.get(0).getLastName());
        assertEquals(8, users.get(0).getAvatarBitmap().getWidth());
        // Zed's number is unknown to the server, so he is offered for invite.
        List<PrestoContact> toInvite = manager.getContactsToInvite();
        assertEquals(1, toInvite.size());
        assertEquals("Zed", toInvite.get(0).getFirstName());
    }
}
