/*
 * A single text field, sound, read from the response.
 */
package com.talritor.sm.models;

public class PushSoundResponse {
    public String sound;
}
