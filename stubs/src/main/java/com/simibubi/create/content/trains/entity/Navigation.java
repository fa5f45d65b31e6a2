// Stand-in for Create's com.simibubi.create.content.trains.entity.Navigation: the station a train drives itself to.
package com.simibubi.create.content.trains.entity;

public class Navigation {
    // Trains here drive only as they are told and are never given a destination, so there is none to cancel.
    public void cancelNavigation() {
    }
}
