// Stand-in for ParCool's Zipline action: riding a zipline.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Zipline extends Action {
    public Zipline() {
        super(20, 0.5D, 0.0D, 5);
    }
}
