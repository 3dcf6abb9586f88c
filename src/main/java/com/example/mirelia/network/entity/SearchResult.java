/*
 * Pairs a device id with the recordings found for it; the list starts empty rather than null.
 */
package com.example.mirelia.network.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings that one search of a device returned.
 */
public class SearchResult {
    public String strDeviceID;
    public List<FileItem> fileItem = new ArrayList<FileItem>();
}
