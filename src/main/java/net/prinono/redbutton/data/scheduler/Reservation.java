package net.prinono.redbutton.data.scheduler;

import java.io.Serializable;

/**
 * A promotion's slot on a channel, as the scheduler sends it.
 */
public class Reservation implements Serializable {

    protected Promotion promotion;

    public Reservation() {
    }

    public Promotion getPromotion() {
        return promotion;
    }
}
