/*
 * Holds one tick's capture outcome: updated state, control label, drive command, speed and whether
 * ownership flipped.
 */
package com.fenvanex.zero.mode.convoy;

public record ConvoyCaptureDecision(ConvoyCaptureState capture, ConvoyControlState controlState, ConvoyDriveCommand driveCommand, int speedMilli, boolean ownershipChanged) { }
