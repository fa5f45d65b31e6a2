// Stand-in for Create's com.simibubi.create.content.trains.station.GlobalStation: a station's point on a track
// graph and the train that stands at it.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.entity.Train;

public class GlobalStation {
    public Train presentTrain;

    // A removed train stands nowhere.
    public Train getPresentTrain() {
        return presentTrain == null || presentTrain.invalid ? null : presentTrain;
    }
}
