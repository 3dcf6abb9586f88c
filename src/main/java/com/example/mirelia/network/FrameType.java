/*
 * Frame kinds a FrameData can be tagged with; TYPE_NULL is the value of a new FrameData.
 */
package com.example.mirelia.network;

public enum  FrameType {
    TYPE_NULL,
    TYPE_PSET,
    TYPE_IDR,
    TYPE_4X,
    TYPE_2X,
    TYPE_0X;
}
