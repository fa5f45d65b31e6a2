// Stand-in for ParCool's VerticalWallRun action: running up a wall.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class VerticalWallRun extends Action {
    public VerticalWallRun() {
        super(10, 0.0D, 0.4D, 25);
    }
}
