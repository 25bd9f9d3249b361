package com.dormerio.edifierdances.host;

import com.dormerio.edifierdances.App;

/**
 * The app with the speaker stand-in placed before App.onCreate (which asks for the A2DP proxy);
 * use with @Config(application = SpeakerApp.class). The speaker is in {@link #speaker}.
 */
public class SpeakerApp extends App {
    public Speaker speaker;

    protected Speaker makeSpeaker() {
        return new Speaker();
    }

    @Override
    public void onCreate() {
        speaker = makeSpeaker();
        speaker.place(this);
        super.onCreate();
    }
}
