/*
 * Drives MovePause through a move with a server double that runs each task at once and records
 * what it is asked to do, and a sender that records each reply line, both in one calls list. The
 * tests check the order of the host notice, kicks, save, autosave and reply, the refusal text that
 * later joins get, and how retiring changes later stop and resume calls.
 */
package com.ralviro.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MovePauseTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by a test to make flush() throw instead of recording flush.
     */
    private Exception flushFailure;

    /** A server that runs each task at once and writes down what the pause asks of it. */
    private final MovePause pause = new MovePause(new MovePause.Server() {
        public void execute(Runnable task) { task.run(); }
        public void kick(String reason) { calls.add("kick " + reason); }
        public void flush() throws Exception {
            if (flushFailure != null) throw flushFailure;
            calls.add("flush");
        }
        public void autoSave(boolean on) { calls.add("autosave " + on); }
        public void log(String message) { }
        public void tellHost(String message) { calls.add("host " + message); }
        public boolean turnsJoinsAway() { return true; }
    }, line -> calls.add("send " + line));

    @Test
    void stopClosesSavesAndAnswersStopped() {
        pause.stop("m1", "mc.example");
        String moving = "This server is moving to RalviRo. Join mc.example again in a few minutes.";
        assertEquals(List.of("host Your world is moving to RalviRo. Anything you do from now on stays on this PC only.",
                "kick " + moving, "flush", "autosave false", "send stopped"), calls);
        assertEquals(moving, pause.refusal());
    }

    @Test
    void aFailedSaveReopensAndAnswersFailedWithTheReason() {
        // The message holds a newline and 200 extra characters so the reply's cleanup and length
        // limit can be checked.
        flushFailure = new IllegalStateException("disk\nfull " + "x".repeat(200));
        pause.stop("m1", "mc.example");
        assertEquals("autosave true", calls.get(calls.size() - 2));
        // The reason is 210 characters long; in the reply the newline becomes a space and the text
        // is cut to 160 characters, leaving 150 x. Autosave is turned back on just before failed
        // is sent.
        assertEquals("send failed disk full " + "x".repeat(150), calls.get(calls.size() - 1));
        // A failed save leaves no refusal, so players can join again.
        assertNull(pause.refusal());
    }

    @Test
    void resumeReopens() {
        pause.stop("m1", "mc.example");
        calls.clear();
        pause.resume("m1");
        // Resume only turns autosave back on; nobody is kicked and nothing is sent.
        assertEquals(List.of("autosave true"), calls);
        assertNull(pause.refusal());
    }

    @Test
    void afterRetiredStopOnlyConfirmsAndResumeLeavesTheServerClosed() {
        // An empty message still gives a kick text built from the address.
        pause.retired("mc.example", "");
        assertTrue(pause.retired());
        assertEquals(List.of("autosave true", "kick This server moved to RalviRo. Join mc.example."), calls);
        calls.clear();
        pause.stop("m2", "mc.example");
        pause.resume("m2");
        // Once retired, stop only answers stopped, with no kick or save, and resume does nothing,
        // so the retired refusal stays.
        assertEquals(List.of("send stopped"), calls);
        assertEquals("This server moved to RalviRo. Join mc.example.", pause.refusal());
    }
}
