// Stand-in for ParCool's WallJump action: a jump off a wall.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class WallJump extends Action {
    public WallJump() {
        super(6, 0.3D, 0.45D, 25);
    }
}
