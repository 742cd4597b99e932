/*
 * Stand-in for the settings class of Firebase Remote Config, which no registry here serves.
 * It holds no settings: the stand-in fetches whenever it is asked to.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
