/*
 * Singleton holding the drawer and audio-player slots, sized by m_nMaxImageDrawerCount, which is
 * 1, and receiving decoded media through DataCallback. DeviceUtils fills slot 0 with AddCameraID
 * and CreateAllDrawer before a stream starts, and clears the drawer with DeleteAllDrawer after it
 * stops.
 */
package com.example.mirelia.network;

import android.content.Context;

public class ImageDrawerManager implements DataCallback {
    static ImageDrawerManager m_imgDrawerManager = new ImageDrawerManager();
    /**
     * Declared before the arrays because their initializers read it; changing it later does not
     * resize them.
     */
    public int m_nMaxImageDrawerCount = 1;
    public String[] m_strCameraID = new String[m_nMaxImageDrawerCount];
    public OpenGLDrawer[] m_ImageDrawer = new OpenGLDrawer[m_nMaxImageDrawerCount];
    public AudioPlayer[] m_audioPlayer = new AudioPlayer[m_nMaxImageDrawerCount];
    public boolean isPlaying = false;

    public static ImageDrawerManager Instant() {
        return m_imgDrawerManager;
    }

    private Context m_activity;

    /**
     * Each call replaces every slot's player and drawer with new instances and starts the player
     * at once.
     */
    public int CreateAllDrawer(Context activity) {
        isPlaying = true;
        m_activity = activity;
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            m_audioPlayer[i] = new AudioPlayer();
            m_audioPlayer[i].start();
            m_ImageDrawer[i] = new OpenGLDrawer(m_activity);
            m_ImageDrawer[i].setFocusable(true);
            m_ImageDrawer[i].requestFocus();
        }
        return 0;
    }

    public int AddCameraID(int nIndex, String strCameraID) {
        m_strCameraID[nIndex] = strCameraID;
        return 0;
    }

    /**
     * Drawers are cleared where a player exists; players stay, so stopAudio still reaches them.
     */
    public int DeleteAllDrawer() {
        isPlaying = false;
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            if (m_audioPlayer[i] != null) {
                m_ImageDrawer[i] = null;
            }
        }
        return 0;
    }

    public int DeleteCameraID(int nIndex) {
        m_strCameraID[nIndex] = null;
        return 0;
    }

    public int DeleteCameraID(String strCameraID) {
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            if (m_strCameraID[i] != null && m_strCameraID[i].equalsIgnoreCase(strCameraID)) {
                m_strCameraID[i] = null;
                break;
            }
        }
        return 0;
    }

    public int GetCameraCount() {
        int nCount = 0;
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            if (m_strCameraID[i] != null) {
                nCount++;
            }
        }
        return nCount;
    }

    public String GetCameraID(int nIndex) {
        return m_strCameraID[nIndex];
    }

    @Override
    public int OnImageData(byte[] data, final int nWidth, final int nHeight, int nUserID, final int nLength) {
        // Frames are dropped when data is null, a dimension or the length is zero, or no drawer
        // exists; nUserID is ignored.
        if (data != null && nWidth != 0 && nHeight != 0 && nLength != 0 && m_ImageDrawer[0] != null)
            m_ImageDrawer[0].DrawYUV(data, nWidth, nHeight, nLength);
        return 0;
    }

    @Override
    public int OnAudioData(byte[] data, int length, int nUserID) {
        // Slot 0 is used without a null check, so CreateAllDrawer must have run first.
        m_audioPlayer[0].enqueue(data, 0, length);
        return 0;
    }

}
