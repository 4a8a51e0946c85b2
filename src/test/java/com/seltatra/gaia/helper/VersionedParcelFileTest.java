/*
 * Checks that a VersionedParcelFile subclass writes a string to a file and reads it back, and that
 * a reader whose current version differs from the stored one asks onVersionConflict before
 * reading. Names writes a fixed header string before the payload and checks it on read. It records
 * every readFrom and conflict call in calls, so the test can assert their order. Its acceptOld
 * flag decides whether a file with another version is read or refused.
 */
package com.seltatra.gaia.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Names extends VersionedParcelFile<String> {
        final int version;
        final List<String> calls = new ArrayList<>();
        boolean acceptOld;

        Names(File file, int version) {
            super(file);
            this.version = version;
        }

        @Override public int getCurrentVersion() { return version; }
        @Override public void writeHeader(Parcel dest) { dest.writeString("names"); }
        @Override public boolean checkHeader(Parcel source) { return "names".equals(source.readString()); }
        @Override public void writeTo(String data, Parcel dest) { dest.writeString(data); }

        @Override public String readFrom(Parcel source) {
            calls.add("read");
            // Appending this instance's version shows which reader decoded the payload: "alice"
            // written by version 1 and read by a version-2 instance comes back as "alice@2".
            return source.readString() + "@" + version;
        }

        @Override public boolean onVersionConflict(int fileVersion, int currentVersion) {
            calls.add("conflict " + fileVersion + "->" + currentVersion);
            return acceptOld;
        }
    }

    @Test
    public void writtenDataReadsBackAndOtherVersionsAskFirst() throws Exception {
        // The "dir" folder does not exist yet, so the write below has to create it for the read to
        // succeed.
        File file = new File(tmp.getRoot(), "dir/names.bin");
        new Names(file, 1).write("alice");
        assertEquals("alice@1", new Names(file, 1).read());

        Names newer = new Names(file, 2);
        // With acceptOld still false, the first read logs a conflict, returns null and never
        // reaches readFrom, so the log holds a second conflict before the only "read" entry.
        assertNull(newer.read());
        newer.acceptOld = true;
        assertEquals("alice@2", newer.read());
        assertEquals("[conflict 1->2, conflict 1->2, read]", newer.calls.toString());

        newer.delete();
        assertFalse(file.exists());
        // Once the file is deleted, read gives null instead of throwing.
        assertNull(newer.read());
    }
}
