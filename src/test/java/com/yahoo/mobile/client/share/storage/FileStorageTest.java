/*
 * Round-trips 20,000 bytes through FileHelper.writeStreamTo, first from memory into a file in the
 * app data folder and then from that file back into memory, and checks that the copy matches byte
 * for byte.
 */
package com.yahoo.mobile.client.share.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.mobile.client.share.util.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    @Test
    public void streamIsCopiedIntoTheAppDataFolder() throws Exception {
        File folder = new File(FileStorage.getYahooAppDataFolder(RuntimeEnvironment.getApplication()));
        assertTrue(folder.isDirectory());

        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps i modulo 256, so the data cycles through every byte value, negatives
            // included.
            data[i] = (byte) i;
        }
        File file = new File(folder, "copy.bin");
        FileHelper.writeStreamTo(new ByteArrayInputStream(data), new FileOutputStream(file), true);

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        FileHelper.writeStreamTo(new FileInputStream(file), copy, true);
        assertArrayEquals(data, copy.toByteArray());
    }
}
