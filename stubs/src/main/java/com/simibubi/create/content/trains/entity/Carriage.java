// Stand-in for Create's com.simibubi.create.content.trains.entity.Carriage: one carriage of a train.
package com.simibubi.create.content.trains.entity;

public class Carriage {
    public final Train train;
    public final int index;

    public Carriage(Train train, int index) {
        this.train = train;
        this.index = index;
    }
}
