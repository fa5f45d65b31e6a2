// Stand-in for ParCool's HorizontalWallRun action: running along a wall.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class HorizontalWallRun extends Action {
    public HorizontalWallRun() {
        super(12, 0.45D, 0.0D, 25);
    }
}
