// Stand-in for ParCool's Breakfall action: softening a fall.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Breakfall extends Action {
    public Breakfall() {
        super(4, 0.0D, 0.0D, 5);
    }
}
