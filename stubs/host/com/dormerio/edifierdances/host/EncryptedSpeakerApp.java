package com.dormerio.edifierdances.host;

/** SpeakerApp with a speaker that advertises encryption (flags 00 10, payloads XOR 0xA5). */
public class EncryptedSpeakerApp extends SpeakerApp {
    @Override
    protected Speaker makeSpeaker() {
        return new Speaker(true);
    }
}
