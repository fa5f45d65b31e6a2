// Stand-in for ParCool's Crawl action: low along the ground.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class Crawl extends Action {
    public Crawl() {
        super(10, 0.1D, 0.0D, 2);
    }
}
