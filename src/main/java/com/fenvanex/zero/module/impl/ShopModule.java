/*
 * Module with no start or stop work; its status only reflects the shop config flag.
 */
package com.fenvanex.zero.module.impl;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.module.AbstractFenvanexModule;

public final class ShopModule extends AbstractFenvanexModule {
    public ShopModule() {
        super("shop", "Shop foundation", FenvanexZeroConfig.ENABLE_SHOP_MODULE::get);
    }
}
