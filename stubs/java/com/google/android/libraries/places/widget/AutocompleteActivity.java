/*
 * Plain stand-in for the Places SDK (com.google.android.libraries.places), which no reachable registry serves and which needs Google's servers.
 * Same package and names as the SDK. The SDK's search screen itself cannot run here (the host answers the
 * autocomplete Intent instead, see Autocomplete), so only its result code for a failed search is kept.
 */
package com.google.android.libraries.places.widget;

public final class AutocompleteActivity {
    /** Result code of a search that failed; the result Intent carries its Status. */
    public static final int RESULT_ERROR = 2;

    private AutocompleteActivity() {
    }
}
