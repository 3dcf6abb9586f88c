package com.example.mirelia.network;

/**
 * Receives image data with width, height and encode type, and audio data with its encode type.
 */
public interface DataCallback {
    public int OnImageData(byte imageData[], int len, int w, int h, int encodeType);

    public int OnAudioData(byte audioData[], int len, int encodeType);
}
