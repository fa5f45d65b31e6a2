/*
 * Two charge kinds, where next() toggles between them so that repeated calls cycle BLAST, BREACH,
 * BLAST.
 */
package com.fenvanex.zero.mode.convoy.classrole;

public enum DemolitionChargeType {
    BLAST,
    BREACH;

    public DemolitionChargeType next() {
        return this == BLAST ? BREACH : BLAST;
    }
}
