// Stand-in for Create's com.simibubi.create.content.trains.entity.Navigation: the station a train drives itself to.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.station.GlobalStation;

public class Navigation {
    // Trains here drive only as they are told, so none is ever given a destination.
    public GlobalStation destination;

    public void cancelNavigation() {
        destination = null;
    }
}
