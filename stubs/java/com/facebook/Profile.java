/*
 * Plain stand-in for the Facebook SDK (facebook-core/-login), a Facebook service that cannot be had here. Same package and names as the SDK; only what the app calls.
 */
package com.facebook;

import android.net.Uri;

/** The signed-in user's public profile, set when a login succeeds and cleared on log-out. */
public final class Profile {
    private static Profile currentProfile;

    private final String id;

    /**
     * First and last name are dropped, unlike the SDK's Profile.
     */
    public Profile(String id, String firstName, String lastName) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    /** The Graph URL of the user's picture at this size. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture")
                .buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
