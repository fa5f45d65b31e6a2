// Stand-in for ParCool's SafetyTap action: a tap that ends a fall.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class SafetyTap extends Action {
    public SafetyTap() {
        super(4, 0.0D, 0.0D, 5);
    }
}
