// Stand-in for ParCool's Roll action: a forward roll on landing.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Roll extends Action {
    public Roll() {
        super(10, 0.4D, 0.0D, 10);
    }
}
