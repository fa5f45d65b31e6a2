// Stand-in for TaCZ's stances that a gun's spread depends on, the keys of the INACCURACY cache.
package com.tacz.guns.api;

public enum InaccuracyType { STAND, MOVE, SNEAK, LIE, AIM }
