package com.ralviro.bridge.core;

/**
 * Holds a server still while the bridge program moves it to RalviRo: players
 * are turned away and the world is no longer saved.
 *
 * The work runs on the server's own thread through Server.execute.
 */
public final class MovePause {
  /** Between sweeps of a server that keeps letting players in. */
  private static final long SWEEP_MILLIS = 2_000L;
  /** Longest failure reason sent back to the bridge program. */
  private static final int REASON_LIMIT = 160;
  private static final String HOST_LINE =
      "Your world is moving to RalviRo. Anything you do from now on stays on this PC only.";

  private final Server server;
  private final Sender sender;
  /**
   * Non-null means the server is closed. It is read from the sweeper thread and from join checks.
   */
  private volatile String refusal;
  private volatile boolean retired;
  private volatile Thread sweeper;

  public MovePause(Server server, Sender sender) {
    this.server = server;
    this.sender = sender;
  }

  /** The reason handed to someone who tries to join, or null once we are open. */
  public String refusal() {
    return refusal;
  }

  /** The move completed; this installation is spent. */
  public boolean retired() {
    return retired;
  }

  /**
   * Closes the server and reports the outcome back to the bridge program, as
   * either "stopped" or "failed <reason>".
   */
  public void stop(String move, String address) {
    String moving =
        "This server is moving to RalviRo. Join " + address + " again in a few minutes.";
    server.execute(
        new Runnable() {
          @Override
          public void run() {
            // After retirement a repeated stop only confirms "stopped" and leaves the server
            // alone.
            if (retired) {
              // The world has already moved.
              sender.send("stopped");
              return;
            }
            try {
              // Set before anyone is told the server is moving, so a connection
              // that arrives right behind the broadcast is already turned away.
              refusal = moving;
              server.tellHost(HOST_LINE);
              server.kick(moving);
              // Sweeping keeps kicking anyone who gets in while refusal is set.
              sweep();

              server.log("This server is moving to RalviRo. Players are turned away while the last of it is copied.");
              // Whatever was in memory is written out before the files are copied.
              server.flush();
              // No more saves until the move is called off.
              server.autoSave(false);
              server.log("The world is saved and nothing more is written to it.");
              sender.send("stopped");
            } catch (Throwable failure) {
              // The failure is reported too, so the bridge program is not left
              // waiting.
              String why = reason(failure);
              try {
                open();
              } catch (Throwable ignored) {
                // Already out of options; the bridge program is waiting to be told.
              }
              sender.send("failed " + why);
            }
          }
        });
  }

  /** Reopens the server after a move that was called off. */
  public void resume(String move) {
    server.execute(
        new Runnable() {
          @Override
          public void run() {
            // Once retired, a late resume leaves the server closed.
            if (retired) return;
            open();
            server.log("The move to RalviRo was called off. The server is open again.");
          }
        });
  }

  /** The move completed: this server serves from RalviRo now. */
  public void retired(final String address, final String message) {
    // Set before the task is queued, so retired() and any stop already queued see it at once.
    retired = true;
    final String moved = "This server moved to RalviRo. Join " + address + ".";
    server.execute(
        new Runnable() {
          @Override
          public void run() {
            refusal = moved;
            // Saving comes back on, but refusal stays set: the server keeps turning players away
            // with the new message.
            server.autoSave(true);
            server.log("This server moved to RalviRo. Players join at " + address + ". RalviRo Bridge has stopped on this machine.");
            if (message != null && !message.isEmpty()) server.log(message);
            server.kick(moved);
            sweep();
          }
        });
  }

  private void open() {
    // Clearing refusal alone ends the sweeper's loop, even if the interrupt lands outside its
    // sleep.
    refusal = null;
    Thread running = sweeper;
    sweeper = null;
    if (running != null) running.interrupt();
    // The world may be saved again.
    server.autoSave(true);
  }

  private void sweep() {
    // At most one sweeper, and none when the server turns joins away itself.
    if (server.turnsJoinsAway() || sweeper != null) return;
    Thread thread =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                while (refusal != null) {
                  try {
                    Thread.sleep(SWEEP_MILLIS);
                  } catch (InterruptedException e) {
                    return;
                  }
                  final String reason = refusal;
                  // open() may have cleared it during the sleep.
                  if (reason == null) return;
                  // Kicks run on the server's thread.
                  server.execute(
                      new Runnable() {
                        @Override
                        public void run() {
                          // Read again on the server thread, since it may have changed after this
                          // task was queued.
                          String text = refusal;
                          if (text != null) server.kick(text);
                        }
                      });
                }
              }
            },
            "RalviRo Bridge pause");
    thread.setDaemon(true);
    sweeper = thread;
    thread.start();
  }

  private static String reason(Throwable failure) {
    String message = failure.getMessage();
    if (message == null || message.isEmpty()) message = failure.getClass().getSimpleName();
    // One line each: the bridge program reads one line per command.
    message = message.replace('\n', ' ').replace('\r', ' ').trim();
    // For example, a 200-character message keeps its first 160 characters.
    return message.length() > REASON_LIMIT ? message.substring(0, REASON_LIMIT) : message;
  }

  /** What the pause needs from the server. */
  public interface Server {
    /** Runs the task on the server's thread. */
    void execute(Runnable task);

    void kick(String reason);

    /** Write the world out synchronously, so what is on disk is what was played. */
    void flush() throws Exception;

    /** Turns the server's saving of the world on or off. */
    void autoSave(boolean on);

    void log(String message);

    /** Tells the hosting player. */
    void tellHost(String message);

    /** Whether the server turns joins away itself, so sweeping is not needed. */
    boolean turnsJoinsAway();
  }

  /** The way stopped or failed is reported back to the bridge program. */
  public interface Sender {
    void send(String message);
  }
}
