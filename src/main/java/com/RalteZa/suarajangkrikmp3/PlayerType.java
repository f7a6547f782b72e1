package com.RalteZa.suarajangkrikmp3;

/**
 * How the player reaches a track: STREAM plays it straight from its source.
 */
public enum PlayerType {
    STREAM
}
