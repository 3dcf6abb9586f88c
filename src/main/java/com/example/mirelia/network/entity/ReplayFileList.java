/*
 * Shared store of one device's file search results, filled page by page and read back as a
 * snapshot. Writers and readers lock the single static instance, so a read never sees a page that
 * is only partly added.
 */
package com.example.mirelia.network.entity;

public class ReplayFileList {
    public static ReplayFileList m_fileList = new ReplayFileList() ;
    public static ReplayFileList Instant() {
        return m_fileList ;
    }

    /**
     * A begin index of 0 or less starts a new result set for the given device. Higher indexes
     * append to the current list and keep the stored device id. Only the first nFileCount entries
     * are read, so the array must hold at least that many.
     */
    public int SetSearchResult(String strDeviceID, short nBeginFileIndex , short nFileCount , FileItem[] fileItem) {
        synchronized (this) {
            if (nBeginFileIndex <= 0) {
                m_searchResult.fileItem.clear();
                m_searchResult.strDeviceID = strDeviceID;
            }

            for (int i=0 ; i<nFileCount ; i++) {
                // Each entry becomes a new FileItem, but its times and handler array are shared
                // with the caller's objects.
                FileItem item = new FileItem() ;
                item.fileBeginTime = fileItem[i].fileBeginTime ;
                item.fileEndTime = fileItem[i].fileEndTime ;
                item.nFileSize = fileItem[i].nFileSize ;
                item.strFileName = fileItem[i].strFileName ;
                item.fileHandler = fileItem[i].fileHandler ;
                m_searchResult.fileItem.add(item) ;
            }
        }
        // The return value is always 0.
        return 0 ;
    }

    public String GetSelectDevice() {
        String strDevice = null ;

        synchronized (this) {

            if (m_searchResult.strDeviceID == null) {
                return null ;
            }

            // Returns a separate String object holding the stored id, or null when no id is
            // stored.
            strDevice = new String(m_searchResult.strDeviceID) ;

            return strDevice ;
        }

    }

    /**
     * Copies every stored item into a new list so callers can iterate over it without the lock.
     * The inner times and handlers stay shared with the stored items.
     */
    public SearchResult GetSearchResult() {

        SearchResult result = new SearchResult() ;

        synchronized (this) {

            result.strDeviceID = m_searchResult.strDeviceID ;

            for (int i=0 ; i<m_searchResult.fileItem.size() ; i++) {
                FileItem itemList = m_searchResult.fileItem.get(i) ;
                FileItem item = new FileItem() ;
                item.fileBeginTime = itemList.fileBeginTime ;
                item.fileEndTime = itemList.fileEndTime ;
                item.nFileSize = itemList.nFileSize ;
                item.strFileName = itemList.strFileName ;
                item.fileHandler = itemList.fileHandler ;
                result.fileItem.add(item) ;
            }
        }

        return result ;
    }

    SearchResult m_searchResult = new SearchResult() ;
}
