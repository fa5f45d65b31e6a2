// Stand-in for ParCool's QuickTurn action: turning round on the spot.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class QuickTurn extends Action {
    public QuickTurn() {
        super(2, 0.0D, 0.0D, 5);
    }
}
