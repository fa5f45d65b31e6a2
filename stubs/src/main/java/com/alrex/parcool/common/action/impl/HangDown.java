// Stand-in for ParCool's HangDown action: hanging under a bar.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class HangDown extends Action {
    public HangDown() {
        super(10, 0.0D, 0.0D, 5);
    }
}
