package com.pririto.robotctl.model;

import java.util.ArrayList;
import java.util.List;

/** Voice control config: language ("" = system default), spoken feedback,
 *  nudge step, offline preference and user phrases. */
public final class VoiceConfig {
    public String lang = "";
    public boolean tts = true;
    /** User phrases mapped to actions. */
    public final List<UserPhrase> phrases = new ArrayList<>();
    /** Voice-nudge step in degrees. Default 15 deg. */
    public int stepDeg = 15;
    /** Prefer offline recognition. Off by default. */
    public boolean preferOffline = false;

    /**
     * Fields are public and may be null; there is no validation.
     */
    public static final class UserPhrase {
        public String say;
        /** Action type of the phrase. */
        public String actionType;
        /** Id of the referenced item. */
        public String refId;
        /** Display name of the referenced item, for the UI. */
        public String refName;

        public UserPhrase() {}
        public UserPhrase(String say, String actionType, String refId, String refName) {
            this.say = say;
            this.actionType = actionType;
            this.refId = refId;
            this.refName = refName;
        }
    }
}
