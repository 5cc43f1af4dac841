package com.torberia.cryptonfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stand-in for the NFC tag, a device: the memory of an NTAG213 (45 pages of 4 bytes) with its 7-byte UID,
 * answering READ (0x30) and WRITE (0xA2) and failing every other command, handed out as an android.nfc.Tag.
 */
public class NtagStub extends INfcTag.Default {

    public static final int PAGES = 45;

    private final byte[] uid;
    private final byte[] memory;

    /** @param memory PAGES * 4 bytes, read and written in place */
    public NtagStub(byte[] uid, byte[] memory) {
        this.uid = uid;
        this.memory = memory;
    }

    /** The tag as the framework hands it to an activity, with the NFC-A and Mifare Ultralight technologies. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, new Bundle()}, 1, 1L, this);
        tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT);
        return tag;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return 0;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        int page = data.length >= 2 ? data[1] & 0xFF : PAGES;
        if (page < PAGES && data.length == 2 && data[0] == (byte) 0x30) {
            byte[] answer = new byte[16];
            for (int i = 0; i < answer.length; i++) {
                answer[i] = memory[(page * 4 + i) % memory.length];
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
        }
        // Unlike a real NTAG213, writes here ignore lock bits and AUTH0 protection on every page.
        if (page < PAGES && data.length == 6 && data[0] == (byte) 0xA2) {
            System.arraycopy(data, 2, memory, page * 4, 4);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{0x0A});
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }
}
