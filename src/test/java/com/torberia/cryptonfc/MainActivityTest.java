/*
 * Drives MainActivity end to end under Robolectric. Each test builds the activity from an intent
 * carrying ACTION_TYPE and DATA_TO_WRITE, lets the main looper run, and then checks the visible
 * views or the result extras. Tag traffic goes to an NtagStub whose pages live in the memory
 * field, so a write done in one handle call can be read back by the next. The same field lets the
 * tests assert directly on the raw bytes. The hook marked @Before makes NFC hardware present; each
 * test then enables or disables the adapter or removes the hardware itself.
 */
package com.torberia.cryptonfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two distinct UIDs: memory written under UID is expected to fail when read under OTHER_UID.
     */
    private static final byte[] UID = {0x04, 0x51, 0x7A, 0x3C, (byte) 0x9B, 0x2D, (byte) 0x80};
    private static final byte[] OTHER_UID = {0x04, 0x13, 0x57, (byte) 0x9B, (byte) 0xDF, 0x11, 0x33};
    /**
     * Its value is searched for in raw memory to show the record was not stored as plain text.
     */
    private static final String RECORD = "{\"detachment_number\":\"AB-1234\"}";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Zeroed tag memory, new for each test because JUnit creates a fresh instance per test method;
     * tests that call handle twice use it as one physical tag.
     */
    private final byte[] memory = new byte[NtagStub.PAGES * 4];

    @Before
    public void nfcHardware() {
        // Sets both the hardware flag and the package feature so the activity sees NFC support.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private void nfcEnabled(boolean enabled) {
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(enabled);
    }

    /**
     * A null action or null data leaves that extra null, which is how the tests reach the
     * no-action and no-data screens.
     */
    private ActivityController<MainActivity> start(String action, String data) {
        Intent intent = new Intent(application, MainActivity.class);
        intent.putExtra("ACTION_TYPE", action);
        intent.putExtra("DATA_TO_WRITE", data);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work posted during setup so the starting screen is in place when the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the activity, holds the tag to it and returns the result extras once it has finished. */
    private Bundle handle(String action, String data, Tag tag) {
        nfcEnabled(true);
        ActivityController<MainActivity> controller = start(action, data);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Three seconds of looper time lets delayed work finish before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        // Failures also finish with RESULT_OK; the outcome travels in the STATUS extra, as the
        // error tests show.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void writeEncryptsTheRecordOntoPage4AndLocksTheTag() {
        Bundle result = handle("ACTION_TYPE_WRITE", RECORD, new NtagStub(UID, memory).tag());

        // An empty STATUS means success; failures carry "ERROR".
        assertEquals("", result.getString("STATUS"));
        // Byte 16 is the first byte of page 4 (4 pages × 4 bytes); the test expects 0x01 there and
        // 16 right after it.
        assertEquals(0x01, memory[16]);
        assertEquals(16, memory[17]);
        // ISO-8859-1 maps each byte to exactly one char, so this finds the value only if its bytes
        // sit in memory unchanged.
        assertFalse(new String(memory, StandardCharsets.ISO_8859_1).contains("AB-1234"));
        // Byte 3 of page 0x29, offset 41 × 4 + 3 = 167, labelled AUTH0 by the assertion, must be 0
        // after the write.
        assertEquals("AUTH0", 0, memory[0x29 * 4 + 3]);
    }

    @Test
    public void readReturnsTheRecordWrittenOnTheTag() {
        handle("ACTION_TYPE_WRITE", RECORD, new NtagStub(UID, memory).tag());

        // A new stub over the same array acts as the same tag held to the phone again.
        Bundle result = handle("ACTION_TYPE_READ", null, new NtagStub(UID, memory).tag());

        assertEquals("", result.getString("STATUS"));
        assertEquals(RECORD, result.getString("DATA_READ"));
    }

    @Test
    public void failedReadOrWriteEndsInError() {
        handle("ACTION_TYPE_WRITE", RECORD, new NtagStub(UID, memory).tag());
        // Same memory under another UID: the read fails, and DATA_READ is returned as an empty
        // string.
        Bundle otherTag = handle("ACTION_TYPE_READ", null, new NtagStub(OTHER_UID, memory).tag());
        assertEquals("ERROR", otherTag.getString("STATUS"));
        assertEquals("", otherTag.getString("DATA_READ"));

        // Snapshot used to prove that the failed operations below leave memory untouched.
        byte[] before = memory.clone();
        Bundle notJson = handle("ACTION_TYPE_WRITE", "not-json", new NtagStub(UID, memory).tag());
        assertEquals("ERROR", notJson.getString("STATUS"));
        assertArrayEquals(before, memory);

        // Lists only NFC-A, without Mifare Ultralight, yet is backed by the same stub; both read
        // and write must report ERROR.
        Tag notUltralight = new Tag(UID, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 1, 1L,
                new NtagStub(UID, memory));
        assertEquals("ERROR", handle("ACTION_TYPE_WRITE", RECORD, notUltralight).getString("STATUS"));
        assertEquals("ERROR", handle("ACTION_TYPE_READ", null, notUltralight).getString("STATUS"));
        assertArrayEquals(before, memory);
    }

    @Test
    public void badRequestShowsItsErrorScreenWithExit() {
        Activity noAction = start(null, null).get();
        assertEquals("No action", text(noAction, R.id.error_dialog_title_textView));
        Activity noData = start("ACTION_TYPE_WRITE", null).get();
        assertEquals("No data given", text(noData, R.id.error_dialog_title_textView));
        // Both bad-request screens offer only Exit: no NFC-enable button and no scan dialog.
        for (Activity activity : new Activity[]{noAction, noData}) {
            assertEquals(View.VISIBLE, visibility(activity, R.id.home_exit_button));
            assertEquals(View.GONE, visibility(activity, R.id.home_enable_nfc_button));
            assertEquals(View.GONE, visibility(activity, R.id.scan_tag_dialog_layout));
        }
    }

    @Test
    public void deviceWithoutNfcIsNotCompatible() {
        // Undoes the hardware flag set by nfcHardware before the activity starts.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity noNfc = start("ACTION_TYPE_READ", null).get();
        assertEquals("This device is not compatible: it has no NFC support", text(noNfc, R.id.textView_home_error));
        assertEquals(View.VISIBLE, visibility(noNfc, R.id.home_exit_button));
    }

    @Test
    public void nfcStateSwitchesBetweenErrorScreenAndScanDialog() {
        nfcEnabled(false);
        Activity nfcOff = start("ACTION_TYPE_READ", null).get();
        assertEquals("NFC is not enabled", text(nfcOff, R.id.textView_home_error));
        // The enable button must open the system NFC settings screen.
        nfcOff.findViewById(R.id.home_enable_nfc_button).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(nfcOff).getNextStartedActivity().getAction());

        nfcEnabled(true);
        // Announces the adapter turning on; the same activity instance must swap its error screen
        // for the scan dialog without being restarted.
        application.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        // Idling delivers the broadcast before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visibility(nfcOff, R.id.error_tag_dialog_layout));
        assertEquals(View.VISIBLE, visibility(nfcOff, R.id.scan_tag_dialog_layout));
        assertEquals("Ready to read", text(nfcOff, R.id.dialog_title_textView));
    }

    @Test
    public void cancelAndExitFinishWithError() {
        nfcEnabled(true);
        Activity scanning = start("ACTION_TYPE_READ", null).get();
        // Cancelling the scan dialog and pressing Exit on an error screen must both finish with
        // RESULT_OK and STATUS "ERROR".
        scanning.findViewById(R.id.cancel_scan_tag_dialog_button).performClick();
        Activity errorScreen = start(null, null).get();
        errorScreen.findViewById(R.id.home_exit_button).performClick();
        for (Activity activity : new Activity[]{scanning, errorScreen}) {
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("ERROR", shadowOf(activity).getResultIntent().getStringExtra("STATUS"));
        }
        // Cancel also returns the requested ACTION_TYPE in the result.
        assertEquals("ACTION_TYPE_READ", shadowOf(scanning).getResultIntent().getStringExtra("ACTION_TYPE"));
    }
}
