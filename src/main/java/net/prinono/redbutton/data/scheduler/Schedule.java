/*
 * Serializable holder that groups reservations into three lists: active, just finished and
 * upcoming. Each list starts as an empty LinkedList, and the setters replace a list by reference.
 */
package net.prinono.redbutton.data.scheduler;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Schedule implements Serializable {

    /**
     * Each list is non-null on construction. A setter can still store null or a caller-owned list,
     * which the getters then return directly.
     */
    protected List<Reservation> active       = new LinkedList<Reservation>();
    protected List<Reservation> justFinished = new LinkedList<Reservation>();
    protected List<Reservation> upcoming     = new LinkedList<Reservation>();

    public Schedule() {
    }

    public List<Reservation> getActive() {
        return active;
    }

    public void setActive(List<Reservation> active) {
        this.active = active;
    }

    public List<Reservation> getJustFinished() {
        return justFinished;
    }

    public void setJustFinished(List<Reservation> justFinished) {
        this.justFinished = justFinished;
    }

    public List<Reservation> getUpcoming() {
        return upcoming;
    }

    public void setUpcoming(List<Reservation> upcoming) {
        this.upcoming = upcoming;
    }

}
