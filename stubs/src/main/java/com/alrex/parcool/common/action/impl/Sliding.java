// Stand-in for ParCool's Sliding action: a slide.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Sliding extends Action {
    public Sliding() {
        super(12, 0.45D, 0.0D, 15);
    }
}
