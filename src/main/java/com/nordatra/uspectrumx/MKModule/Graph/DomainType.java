/*
 * Enumerates two domain kinds, TimeDomain and Frequency, with no other state.
 */
package com.nordatra.uspectrumx.MKModule.Graph;

public enum DomainType {
    TimeDomain,
    Frequency;

    private DomainType() {
    }
}
