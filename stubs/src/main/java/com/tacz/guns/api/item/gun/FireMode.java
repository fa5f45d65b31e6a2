// Stand-in for TaCZ's com.tacz.guns.api.item.gun.FireMode: the fire modes a gun offers and keeps in its NBT.
package com.tacz.guns.api.item.gun;

public enum FireMode { AUTO, SEMI, BURST }
