// Stand-in for Agora's Constants (io.agora.rtc voice SDK, not served): the one constant the app uses.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
}
