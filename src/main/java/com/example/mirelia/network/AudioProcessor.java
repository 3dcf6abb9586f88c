/*
 * Holds process-wide echo cancellation, gain control and noise suppression handles as static
 * fields and routes audio through them. processFarend prepares audio headed for the speaker and
 * feeds it to the echo canceller as a reference, and processNearend cleans captured audio against
 * that reference. init creates the handles and release deletes them. While enabled is false or
 * aecHandle is 0, both process calls simply copy input to output. farendMode and nearendMode
 * choose which stages run.
 */
package com.example.mirelia.network;

import audio.aecm.audioaecmsdk;
import audio.agc.audioagcsdk;
import audio.nsm.audionsmsdk;

public class AudioProcessor {
	public static int farendMode = 1;
	public static int nearendMode = 3;
	public static int agcNearHandle = 0;
	public static int agcFarHandle = 0;
	public static int nsNearHandle = 0;
	public static int nsFarHandle = 0;
	public static int aecHandle = 0;
	public static boolean enabled = true;
	
	public static int aecState = 0;
	public static boolean farendEnabled = false;
	
	/**
	 * Creates five native handles. The speaker and microphone paths each get their own gain and
	 * noise stage, so each path keeps separate state.
	 */
	public static int init(int nAntiDrop, String strLogDir) {
		if (!enabled) return 0;

		aecHandle = audioaecmsdk.create(1, 20, strLogDir, 50, 3);
		agcNearHandle = audioagcsdk.create(1, 20, 2, 1);
		agcFarHandle = audioagcsdk.create(1, 20, 2, 1);
		nsNearHandle = audionsmsdk.create(8000);
		nsFarHandle = audionsmsdk.create(8000);
		
		return 0;
	}
	
	/**
	 * Each handle is zeroed after deletion, so a second call finds nothing to delete.
	 */
	public static int release() {
		if (!enabled) return 0;

		if (nsFarHandle != 0) {
			audionsmsdk.delete(nsFarHandle);
			nsFarHandle = 0;
		}
		
		if (nsNearHandle != 0) {
			audionsmsdk.delete(nsNearHandle);
			nsNearHandle = 0;
		}
		
		if (agcNearHandle != 0) {
			audioagcsdk.delete(agcNearHandle);
			agcNearHandle = 0;
		}
		
		if (agcFarHandle != 0) {
			audioagcsdk.delete(agcFarHandle);
			agcFarHandle = 0;
		}
		
		if (aecHandle != 0) {
			audioaecmsdk.delete(aecHandle);
			aecHandle = 0;
		}
		
		return 0;
	}
	
	public static int enableFarend() {
		farendEnabled = true;
		return 0;
	}
	public static int disableFarend() {
		farendEnabled = false;
		return 0;
	}
	
	/**
	 * Returns 1 when out holds audio to play and 0 when nothing was produced, which the caller
	 * treats as "try again later". When farendEnabled is false the result is a plain copy.
	 */
	public static int processFarend(byte[] farend, byte[] out, int length) {
		if (!enabled) {
			System.arraycopy(farend, 0, out, 0, length);
			return 1;
		}
		
		if (aecHandle == 0) {
			System.arraycopy(farend, 0, out, 0, length);
			return 1;
		}
		
		if (!farendEnabled) {
			System.arraycopy(farend, 0, out, 0, length);
			return 1;
		}
		
		if (audioaecmsdk.getfreesize(aecHandle) < 2) {
			return 0;
		}
		
		// In near-end modes 2 and 3, the near-end gain stage also receives the far-end signal.
		if (nearendMode > 1) {
			audioagcsdk.addfarend(agcNearHandle, farend, length);
		}
		
		switch (farendMode) {
		case 0:
			System.arraycopy(farend, 0, out, 0, length);
			break;
			
		case 1:
			System.arraycopy(farend, 0, out, 0, length);
			audioaecmsdk.farend(aecHandle, farend, length);
			break;
			
		case 2:
			audioagcsdk.process(agcFarHandle, farend, out, 0, length);
			audioaecmsdk.farend(aecHandle, out, length);
			break;
			
		// Mode 3 runs noise suppression into out, then gain control from out back into the
		// caller's farend array, then copies that result to out. The input array is therefore
		// overwritten.
		case 3:
			audionsmsdk.process(nsFarHandle, farend, out, length);
			audioagcsdk.process(agcFarHandle, out, farend, 0, length);
			System.arraycopy(farend, 0, out, 0, length);
			audioaecmsdk.farend(aecHandle, out, length);
			break;
		}
				
		return 1;
	}
	
	
	/**
	 * Always returns 0, and the result is in out. Mode 0 copies, mode 1 runs echo cancellation
	 * only, mode 2 adds gain control, and mode 3 adds noise suppression as the final step that
	 * writes out.
	 */
	public static int processNearend(byte[] nearend, byte[] out, int length) {
		if (!enabled) {
			System.arraycopy(nearend, 0, out, 0, length);
			return 0;
		}
		
		if (aecHandle == 0) {
			System.arraycopy(nearend, 0, out, 0, length);
			return 0;
		}
		
		// This value is passed to every echo canceller call as its delay argument.
		int delay = 40;
		
		switch (nearendMode) {
		case 0:
			System.arraycopy(nearend, 0, out, 0, length);
			break;
			
		case 1:
			audioaecmsdk.nearend(aecHandle, nearend, out, length, delay);
			break;
			
		case 2:
			audioagcsdk.addnearend(agcNearHandle, nearend, length);
			audioaecmsdk.nearend(aecHandle, nearend, out, length, delay);
			audioagcsdk.process(agcNearHandle, out, nearend, audioaecmsdk.getstate(aecHandle), length);
			// The gain stage wrote into nearend, so this copy moves its output into out.
			System.arraycopy(nearend, 0, out, 0, length);
			break;
			
		case 3:
			audioagcsdk.addnearend(agcNearHandle, nearend, length);
			audioaecmsdk.nearend(aecHandle, nearend, out, length, delay);
			audioagcsdk.process(agcNearHandle, out, nearend, audioaecmsdk.getstate(aecHandle), length);
			audionsmsdk.process(nsNearHandle, nearend, out, length);
			break;
		}
		
		// Saved after every processed frame for anything that reads aecState.
		aecState = audioaecmsdk.getstate(aecHandle);
		return 0;
	}
	
	public static int getDelay() {
		return audioaecmsdk.getdelay(aecHandle);
	}
	
}
