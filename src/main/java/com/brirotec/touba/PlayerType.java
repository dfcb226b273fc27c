package com.brirotec.touba;

/** How the audio screens play their tracks: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
