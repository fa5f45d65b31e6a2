// Stand-in for ParCool's ClimbUp action: up onto a ledge.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class ClimbUp extends Action {
    public ClimbUp() {
        super(6, 0.1D, 0.35D, 15);
    }
}
