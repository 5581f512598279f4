// Stand-in for the old ad SDK's com.google.ads.AdRequest: takes keywords and a gender and keeps
// nothing, since the AdView stand-in loads nothing.
package com.google.ads;

public class AdRequest {
    public enum Gender { UNKNOWN, MALE, FEMALE }

    public AdRequest addKeyword(String keyword) {
        return this;
    }

    public AdRequest setGender(Gender gender) {
        return this;
    }
}
