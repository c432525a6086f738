/*
 * Plain stand-in for the Places SDK (com.google.android.libraries.places), which no reachable registry serves and which needs Google's servers.
 * Same package and names as the SDK: how the autocomplete screen is shown.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
