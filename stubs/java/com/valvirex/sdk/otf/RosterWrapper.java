// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): a meeting's roster.
package com.valvirex.sdk.otf;

import java.util.ArrayList;

public class RosterWrapper {
    private final ArrayList<Roster> rosters;

    public RosterWrapper(ArrayList<Roster> rosters) {
        this.rosters = rosters;
    }

    public ArrayList<Roster> getRosters() {
        return rosters;
    }
}
