// Stand-in for ParCool's Flipping action: a flip.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Flipping extends Action {
    public Flipping() {
        super(8, 0.2D, 0.45D, 25);
    }
}
