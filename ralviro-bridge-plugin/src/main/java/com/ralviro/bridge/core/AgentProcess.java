/*
 * Launches the bridge binary as a child process, passing ports as arguments and settings through
 * the environment. A daemon thread reads its merged stdout and stderr line by line. Lines that
 * start with the event JSON prefix are parsed by dispatch into listener callbacks, other lines go
 * to onLog, and the end of output triggers onExit with the exit code. send writes commands to the
 * child's stdin and shares a lock with the stdin close in stop. start and stop are synchronized,
 * and the JVM shutdown hook added by start calls stop so the child does not outlive the JVM.
 */
package com.ralviro.bridge.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the bridge binary and reports its events to a listener. */
public final class AgentProcess {
  /**
   * Only trimmed lines beginning exactly with these characters are parsed. The same JSON written
   * as { "event": goes to onLog instead.
   */
  private static final String EVENT_PREFIX = "{\"event\":";

  private final Path binary;
  private final Path home;
  private final String parent;
  private final int javaPort;
  private final int bedrockPort;
  private final AgentListener listener;
  /**
   * Guards stdin writes and the stdin close against each other.
   */
  private final Object sending = new Object();
  /**
   * Read without the monitor by send, isRunning and callers on other threads.
   */
  private volatile Process process;
  private volatile boolean stopping;
  private volatile Thread shutdownHook;

  public static final String PLUGIN = "plugin";
  public static final String SERVER_MOD = "server-mod";
  public static final String CLIENT_MOD = "client-mod";

  public AgentProcess(
      Path binary,
      Path home,
      String parent,
      int javaPort,
      int bedrockPort,
      AgentListener listener) {
    this.binary = binary;
    this.home = home;
    this.parent = parent;
    this.javaPort = javaPort;
    this.bedrockPort = bedrockPort;
    this.listener = listener;
  }

  /**
   * Does nothing while the child is alive, but replaces a process that has exited.
   */
  public synchronized void start() throws IOException {
    if (isRunning()) return;
    Files.createDirectories(home);
    List<String> command = new ArrayList<>();
    command.add(binary.toAbsolutePath().toString());
    command.add("--events");
    // A port of zero or less omits the flag.
    if (javaPort > 0) {
      command.add("--java-port");
      command.add(Integer.toString(javaPort));
    }
    if (bedrockPort > 0) {
      command.add("--bedrock-port");
      command.add(Integer.toString(bedrockPort));
    }

    ProcessBuilder builder = new ProcessBuilder(command);
    builder.directory(home.toFile());
    // Merging stderr into stdout lets the single reader thread drain both streams, so neither pipe
    // fills up and blocks the child.
    builder.redirectErrorStream(true);
    builder.environment().put("BRIDGE_HOME", home.toAbsolutePath().toString());
    builder.environment().put("BRIDGE_NO_BROWSER", "1");
    builder.environment().put("BRIDGE_PARENT", parent);
    builder.environment().put("BRIDGE_QUIESCE", "1");
    // Reset so the new reader thread reports I/O errors again.
    stopping = false;
    // The output thread is handed this process rather than reading the field,
    // which a later stop or start may change.
    Process started = builder.start();
    process = started;

    Thread reader =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                read(started);
              }
            },
            "RalviRo Bridge output");
    // A daemon thread does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();

    addShutdownHook();
  }

  public synchronized void stop() {
    // Set first so the reader, whose stream breaks when the child dies, stays silent instead of
    // reporting lost output.
    stopping = true;
    removeShutdownHook();
    Process running = process;
    if (running == null) return;
    // Closing stdin first gives the program end-of-input before it is signalled.
    closeInput(running);
    running.destroy();
    try {
      // Waits up to 5 s after a normal destroy, then forces it and waits another 5 s, so at most
      // about 10 s in all.
      if (!running.waitFor(5, TimeUnit.SECONDS)) {
        running.destroyForcibly();
        running.waitFor(5, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      running.destroyForcibly();
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
    }
    // Cleared even if the child outlived the second wait.
    process = null;
  }

  private void closeInput(Process running) {
    try {
      // Not while a send is in the middle of writing.
      synchronized (sending) {
        running.getOutputStream().close();
      }
    } catch (IOException ignored) {
    }
  }

  /** Registered so that a stopping JVM takes its bridge program with it. */
  private void addShutdownHook() {
    // One hook per instance. Repeated starts reuse it.
    if (shutdownHook != null) return;
    Thread hook =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                // Cleared before stop, so removeShutdownHook returns early instead of calling
                // removeShutdownHook, which the runtime refuses during shutdown.
                shutdownHook = null;
                stop();
              }
            },
            "RalviRo Bridge shutdown");
    try {
      Runtime.getRuntime().addShutdownHook(hook);
      shutdownHook = hook;
    } catch (IllegalStateException alreadyShuttingDown) {
      // The JVM is already shutting down.
    }
  }

  private void removeShutdownHook() {
    Thread hook = shutdownHook;
    shutdownHook = null;
    if (hook == null) return;
    try {
      Runtime.getRuntime().removeShutdownHook(hook);
    } catch (IllegalStateException ignored) {
    }
  }

  /** Sends one command line to the running bridge program. */
  public void send(String line) {
    // When the process was never started or has been stopped, the line is dropped silently.
    Process running = process;
    if (running == null) return;
    try {
      synchronized (sending) {
        OutputStream stdin = running.getOutputStream();
        stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
      }
    } catch (IOException ignored) {
      // The bridge program has gone away.
    }
  }

  public boolean isRunning() {
    Process running = process;
    // A child that exited on its own counts as not running even though the field is still set.
    return running != null && running.isAlive();
  }

  /** Whether stop() was called, as opposed to the program exiting on its own. */
  public boolean stopping() {
    return stopping;
  }

  /**
   * Runs on the reader thread for exactly the process it was handed.
   */
  private void read(Process running) {
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(running.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty()) continue;
        if (line.startsWith(EVENT_PREFIX)) {
          dispatch(line);
        } else {
          listener.onLog(line);
        }
      }
    } catch (IOException e) {
      // An error is reported only when the stream breaks without stop having been called.
      if (!stopping) listener.onError("lost the output of the bridge program: " + e.getMessage());
    }
    // Stays -1 if the wait is interrupted.
    int code = -1;
    try {
      code = running.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    // Called after stop as well; listeners tell the two cases apart with stopping().
    listener.onExit(code);
  }

  /**
   * Maps each known event name to one callback. Missing fields arrive as empty strings through
   * text.
   */
  void dispatch(String line) {
    try {
      // Malformed JSON, a non-object line, or a field of the wrong shape throws a
      // RuntimeException, which is caught below.
      JsonObject event = new JsonParser().parse(line).getAsJsonObject();
      String name = text(event, "event");
      if ("claim".equals(name)) {
        listener.onClaim(text(event, "url"), text(event, "code"));
      } else if ("connected".equals(name)) {
        List<AgentListener.Endpoint> endpoints = new ArrayList<>();
        // A missing "proxies" array gives an empty list.
        JsonArray proxies = event.getAsJsonArray("proxies");
        if (proxies != null) {
          for (JsonElement element : proxies) {
            JsonObject proxy = element.getAsJsonObject();
            endpoints.add(
                new AgentListener.Endpoint(
                    text(proxy, "name"),
                    text(proxy, "type"),
                    text(proxy, "local"),
                    text(proxy, "public")));
          }
        }
        listener.onConnected(text(event, "address"), endpoints);
      } else if ("local".equals(name)) {
        // A missing "listening" field counts as false, and the endpoint type is always "tcp".
        JsonElement listening = event.get("listening");
        listener.onLocal(
            new AgentListener.Endpoint(text(event, "proxy"), "tcp",
                    text(event, "local"), text(event, "public")),
            listening != null && listening.getAsBoolean());
      } else if ("error".equals(name) || "fatal".equals(name)) {
        // "error" and "fatal" both reach the same callback.
        listener.onError(text(event, "message"));
      } else if ("move_proposed".equals(name)) {
        listener.onMoveProposed(text(event, "move"), text(event, "code"), text(event, "url"));
      } else if ("move_stop".equals(name)) {
        listener.onMoveStop(text(event, "move"), text(event, "address"));
      } else if ("move_resume".equals(name)) {
        listener.onMoveResume(text(event, "move"));
      } else if ("retired".equals(name)) {
        listener.onRetired(text(event, "address"), text(event, "message"));
      }
      // Other events are ignored.
    } catch (RuntimeException e) {
      // Reporting an event is not worth crashing the output reader; show the
      // raw line instead.
      listener.onLog(line);
    }
  }

  private static String text(JsonObject object, String key) {
    JsonElement value = object.get(key);
    // Missing keys and JSON null both yield "", so callbacks receive empty strings rather than
    // null for absent fields.
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }
}
