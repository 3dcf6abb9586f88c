/*
 * Records 44.1 kHz mono 16-bit microphone audio and hands each chunk to an AudioSender for
 * encoding and sending. The buffer is twice the platform minimum, each read asks for the full
 * buffer, and every non-empty read is forwarded with the byte count it actually returned.
 */
package com.example.mirelia.network;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecordThread extends Thread {
    static final int SAMPLE_RATE = 44100;
    static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private AudioSender sender = null;
    public AudioRecordThread(AudioSender audioSend)
    {
        sender = audioSend;
    }

    public void run()
    {

        int recBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT) * 2;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                CHANNEL_CONFIG ,AUDIO_FORMAT,
                recBufSize);
        byte[] recBuf = new byte[recBufSize];
        audioRecord.startRecording();
        while(true){
            int read = audioRecord.read(recBuf, 0, recBuf.length);
            if(recBuf != null && read > 0){
               sender.encodeAndSend(recBuf, read);
            }
        }
    }
}
