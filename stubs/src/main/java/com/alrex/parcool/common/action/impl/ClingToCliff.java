// Stand-in for ParCool's ClingToCliff action: holding on to a ledge.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class ClingToCliff extends Action {
    public ClingToCliff() {
        super(10, 0.0D, 0.0D, 5);
    }
}
