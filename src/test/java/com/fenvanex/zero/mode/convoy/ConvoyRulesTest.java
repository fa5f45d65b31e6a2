/*
 * Checks the pure Convoy rule functions with plain numbers and no world: the capture state that
 * decides which side holds the train and where it drives, the second-half verdict measured against
 * a recorded first half, and the speed, progress and command helpers that clamp or parse their
 * input.
 */
package com.fenvanex.zero.mode.convoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.match.MatchTeam;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConvoyRulesTest {
    @Test
    void defendersTakeTheTrainAtFullProgressAndEscortsWinItBackAfterTheLock() {
        // From 995 of 1000, one defender and no escorts flip ownership to the defense in a single
        // step, and the decision orders the train back at the reverse speed.
        ConvoyCaptureDecision decision = ConvoyCaptureLogic.advance(
                ConvoyCaptureState.fresh(UUID.randomUUID(), 0L).withProgress(995, 0L), 0, 1, false, 0L);
        assertTrue(decision.ownershipChanged() && decision.capture().defenseControlled());
        assertEquals(ConvoyDriveCommand.REVERSE, decision.driveCommand());
        assertEquals(ConvoyCaptureRules.REVERSE_SPEED_MILLI, decision.speedMilli());
        // With only a defender present and a true fourth argument the state reads DEFENDED, while
        // one escort against one defender reads CONTESTED.
        assertEquals(ConvoyControlState.DEFENDED, ConvoyCaptureLogic.advance(decision.capture(), 0, 1, true, 0L).controlState());
        assertEquals(ConvoyControlState.CONTESTED, ConvoyCaptureLogic.advance(decision.capture(), 1, 1, false, 0L).controlState());
        ConvoyCaptureState state = decision.capture();
        // The 200-step cap ends the loop even if ownership never changes, so the count assertion
        // fails instead of the test hanging; 50 counted steps for 1000 means 20 milli a tick for
        // three escorts.
        int ticks = 0;
        do {
            decision = ConvoyCaptureLogic.advance(state, 3, 0, false, 0L);
            state = decision.capture();
            ticks++;
        } while (!decision.ownershipChanged() && ticks < 200);
        // Three escorts wind 1000 back in 50 ticks; control and the forward drive return together.
        assertEquals(50, ticks);
        assertEquals(ConvoyDriveCommand.FORWARD, decision.driveCommand());
        assertEquals(ConvoyRules.ESCORT_SPEED_FULL_MILLI, decision.speedMilli());
        // A fresh lock keeps a full defense capture one step short of the transfer.
        assertEquals(999, ConvoyCaptureLogic.advance(state.withProgress(999, 0L), 0, 3, false, 0L).capture().progressMilli());
    }

    @Test
    void theSecondHalfIsJudgedAgainstTheFirst() {
        // The first half is recorded as 1000 progress and 2000 with delivery, and the state then
        // steps through reachedStart and beginSecondHalf before any second-half decision is asked
        // for.
        ConvoyFlowState delivered = ConvoyFlowState.fresh(UUID.randomUUID(), 0L)
                .recordFirstHalf(1000, 2000, true, 0L).reachedStart(0L).beginSecondHalf(0L);
        // A second-half delivery at 2001, one more than the recorded 2000, resolves with the
        // faster-delivery reason, while exactly 2000 is a draw.
        assertEquals("convoy_faster_delivery", ConvoyFlowRules.secondHalfDestinationDecision(delivered, 2001).reason());
        assertTrue(ConvoyFlowRules.secondHalfDestinationDecision(delivered, 2000).draw());
        assertEquals(MatchTeam.RED, ConvoyFlowRules.secondHalfDestinationDecision(delivered, 1999).winner());
        assertEquals(MatchTeam.RED, ConvoyFlowRules.secondHalfTimeoutDecision(delivered, 999).winner());
        assertFalse(ConvoyFlowRules.secondHalfProgressDecision(delivered, 999).resolved());
        // An undelivered first half that reached 400: the second half must pass 400, not equal it,
        // to resolve early, and a timeout at exactly 400 reports equal distance.
        ConvoyFlowState short400 = ConvoyFlowState.fresh(UUID.randomUUID(), 0L)
                .recordFirstHalf(400, 0, false, 0L).reachedStart(0L).beginSecondHalf(0L);
        assertFalse(ConvoyFlowRules.secondHalfProgressDecision(short400, 400).resolved());
        assertEquals(MatchTeam.BLUE, ConvoyFlowRules.secondHalfProgressDecision(short400, 401).winner());
        assertEquals("convoy_equal_distance", ConvoyFlowRules.secondHalfTimeoutDecision(short400, 400).reason());
        // A fresh state with no first half recorded stays unresolved on timeout.
        assertFalse(ConvoyFlowRules.secondHalfTimeoutDecision(ConvoyFlowState.fresh(UUID.randomUUID(), 0L), 900).resolved());
    }

    @Test
    void speedsProgressAndDriveOrdersAreKeptInRange() {
        assertEquals(0.22D, ConvoyRules.sanitizeTrainSpeed(Double.NaN));
        assertEquals(0.8D, ConvoyRules.sanitizeTrainSpeed(1.5D));
        // Two escorts scale 0.22 by 0.9, giving 0.198.
        assertEquals(0.198D, ConvoyRules.escortSpeed(0.22D, 2), 1.0E-9);
        assertEquals(1000, ConvoyRules.progressMilli(1.7D));
        // 0.4567 of the route is 456.7 milli, rounded to 457, while 1.7 is capped at 1000.
        assertEquals(457, ConvoyRules.progressMilli(0.4567D));
        assertFalse(ConvoyRules.validCheckpointBonus(901));
        // Parsing trims spaces and ignores case; an unknown word gives an empty Optional.
        assertEquals(Optional.of(ConvoyDriveCommand.REVERSE), ConvoyDriveCommand.parse(" Reverse "));
        assertEquals(Optional.empty(), ConvoyDriveCommand.parse("back"));
    }
}
