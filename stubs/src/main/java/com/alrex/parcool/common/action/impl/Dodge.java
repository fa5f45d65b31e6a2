// Stand-in for ParCool's Dodge action: a quick side step.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Dodge extends Action {
    public Dodge() {
        super(5, 0.5D, 0.0D, 20);
    }
}
