// Stand-in for ParCool's Vault action: over a low obstacle.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Vault extends Action {
    public Vault() {
        super(6, 0.35D, 0.3D, 15);
    }
}
