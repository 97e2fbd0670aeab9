/*
 * With one constant, STREAM, any non-null PlayerMode is STREAM.
 */
package com.velsafen.sira.nabawiya;

/**
 * How the audio screen plays its tracks. Streaming, the default, is the only mode it names.
 */
public enum PlayerMode {
    STREAM
}
