// Stand-in for Create's com.simibubi.create.content.trains.entity.Train: a train's speed (blocks per tick along its
// track, forward positive), the speed it drives toward, and whether it waits at a station or is stalled.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Train {
    // Largest change of speed in one tick at full throttle.
    public static final double ACCELERATION = 0.02D;

    public final UUID id;
    public Component name;
    public double speed;
    public double targetSpeed;
    // Share of the target speed the train drives toward, 0 to 1.
    public double throttle = 1.0D;
    // Set by whoever drives the train by hand; the trains here have no other driver.
    public boolean manualTick;
    // A removed train: its railway manager drops it on the next tick.
    public boolean invalid;
    public final Navigation navigation = new Navigation();
    public final ScheduleRuntime runtime = new ScheduleRuntime();
    GlobalStation currentStation;
    boolean stalled;

    public Train(UUID id, Component name) {
        this.id = id;
        this.name = name;
    }

    // One step toward the target speed.
    public void approachTargetSpeed(float accelerationMod) {
        double target = targetSpeed * throttle;
        double step = ACCELERATION * accelerationMod;
        speed = speed < target ? Math.min(target, speed + step) : Math.max(target, speed - step);
    }

    // A train that ran out of track may try again.
    public void cancelStall() {
        stalled = false;
    }

    public void leaveStation() {
        if (currentStation != null && currentStation.presentTrain == this) currentStation.presentTrain = null;
        currentStation = null;
    }

    public void arriveAt(GlobalStation station) {
        currentStation = station;
        station.presentTrain = this;
    }

    // Its carriage found no track ahead.
    void stall() {
        stalled = true;
        speed = 0.0D;
    }

    // A train waiting at a station or stalled holds its speed; otherwise it drives on toward its target.
    public void tick() {
        if (currentStation == null && !stalled) approachTargetSpeed(1.0F);
    }
}
