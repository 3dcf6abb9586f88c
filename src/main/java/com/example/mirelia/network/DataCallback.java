package com.example.mirelia.network;

/**
 * Receives decoded image data with its width, height, user id and length, and audio data with its
 * length and user id.
 */
public interface DataCallback {
    public int OnImageData(byte imageData[], int w, int h, int userId, int len);

    public int OnAudioData(byte audioData[], int len, int userId);
}
