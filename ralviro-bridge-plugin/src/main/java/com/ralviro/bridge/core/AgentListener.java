package com.ralviro.bridge.core;

import java.util.List;

/**
 * Receives events the bridge program reports.
 *
 * Calls happen on the thread that reads the bridge program's output.
 */
public interface AgentListener {
  /**
   * A link and code the user visits to claim this bridge. Fields missing from the event arrive as
   * empty strings, not null.
   */
  void onClaim(String url, String code);

  /** The tunnel is up at this address. */
  void onConnected(String address, List<Endpoint> endpoints);

  /** A local endpoint was reported, and whether it is listening. */
  void onLocal(Endpoint endpoint, boolean listening);

  /** Something went wrong; the message says what. */
  void onError(String message);

  /** A line the bridge program wrote that is not an event. */
  void onLog(String line);

  /** The bridge program is no longer running. */
  void onExit(int code);

  /** A move to RalviRo waits on approval at the given url. */
  default void onMoveProposed(String move, String code, String url) {}

  /** The bridge program asks the server to stop for a move. */
  default void onMoveStop(String move, String address) {}

  /** The move behind onMoveStop was broken off and the server reopened. */
  default void onMoveResume(String move) {}

  /** The world moved to RalviRo. */
  default void onRetired(String address, String message) {}

  /** One address the bridge program accepts connections on. */
  final class Endpoint {
    /**
     * Missing fields are empty strings, never null.
     */
    public final String name;
    public final String type;
    public final String local;     // where it listens on this machine
    /**
     * An empty string when RalviRo has not reported it.
     */
    public final String publicAddress; // where RalviRo accepts it, when known

    public Endpoint(String name, String type, String local, String publicAddress) {
      this.name = name;
      this.type = type;
      this.local = local;
      this.publicAddress = publicAddress;
    }

    /** The part of the name after its last dot. */
    public String label() {
      // For example, "minecraft.java" gives "java". A name without a dot is returned whole.
      int dot = name.lastIndexOf('.');
      return dot < 0 ? name : name.substring(dot + 1);
    }
  }
}
