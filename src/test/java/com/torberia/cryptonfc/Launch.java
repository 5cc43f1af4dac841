/*
 * Prints what the activity shows instead of asserting it. The only state carried from one run to
 * the next is the tag memory array. The stub reads and writes that array in place, and the array
 * is saved to disk only after the main looper has run, so the next run finds whatever the activity
 * wrote.
 */
package com.torberia.cryptonfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The start: does the calling app's part. Starts MainActivity with ACTION_TYPE and DATA_TO_WRITE from
 * -Daction= and -Ddata=, NFC present and on, prints the screen, then holds the tag stand-in (its memory kept in
 * target/tag.bin) to the phone and prints the status box and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static final byte[] UID = {0x04, 0x51, 0x7A, 0x3C, (byte) 0x9B, 0x2D, (byte) 0x80};

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Makes NFC present and switched on; the tests show an error screen instead of the scan
        // dialog when either condition is missing.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
        Intent intent = new Intent(application, MainActivity.class);
        // Each extra is added only when its property is set, so a run without -Daction or -Ddata
        // starts the activity with that extra absent.
        if (System.getProperty("action") != null) {
            intent.putExtra("ACTION_TYPE", System.getProperty("action"));
        }
        if (System.getProperty("data") != null) {
            intent.putExtra("DATA_TO_WRITE", System.getProperty("data"));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Runs work posted during setup so the screen is settled before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Any screen other than the scan dialog is treated as an error screen: only its two texts
        // are printed and no tag is offered.
        if (activity.findViewById(R.id.scan_tag_dialog_layout).getVisibility() != View.VISIBLE) {
            System.out.println("Screen: " + text(activity, R.id.error_dialog_title_textView)
                    + " | " + text(activity, R.id.textView_home_error));
            return;
        }
        System.out.println("Screen: " + text(activity, R.id.dialog_title_textView));

        File file = new File("target/tag.bin");
        // Without a saved file the tag starts as all-zero memory, NtagStub.PAGES pages of four
        // bytes each.
        byte[] memory = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[NtagStub.PAGES * 4];
        System.out.println("Tag held to the phone");
        // Delivered through newIntent, as a discovered tag reaches an activity that is already
        // running.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, new NtagStub(UID, memory).tag()));
        // Advances the main looper clock by three seconds so work the activity posts with a delay
        // has run before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Files.write(file.toPath(), memory);
        System.out.println("Status: " + text(activity, R.id.status_title_textView)
                + " | " + text(activity, R.id.status_message_textView));
        System.out.println("Finished: " + activity.isFinishing()
                + ", result code " + shadowOf(activity).getResultCode());
        Bundle extras = shadowOf(activity).getResultIntent().getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = \"" + extras.get(key) + "\"");
        }
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
