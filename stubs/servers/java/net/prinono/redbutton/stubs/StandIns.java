/*
 * Starts the linkID stand-in and the scheduler replacement on loopback before each test (or the
 * start command) and stops them after it, so each begins with the data files' state.
 */
package net.prinono.redbutton.stubs;

import org.junit.rules.ExternalResource;

public class StandIns extends ExternalResource {

    public LinkIDStandIn linkID;
    public SchedulerServer scheduler;

    @Override
    protected void before() throws Throwable {
        linkID = new LinkIDStandIn();
        scheduler = new SchedulerServer();
        linkID.start();
        scheduler.start();
    }

    @Override
    protected void after() {
        linkID.stop();
        scheduler.stop();
    }
}
