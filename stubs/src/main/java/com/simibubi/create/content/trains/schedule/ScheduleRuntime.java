// Stand-in for Create's com.simibubi.create.content.trains.schedule.ScheduleRuntime: a train's timetable, which
// can be paused; the trains here run without timetables.
package com.simibubi.create.content.trains.schedule;

public class ScheduleRuntime {
    public boolean paused;
}
