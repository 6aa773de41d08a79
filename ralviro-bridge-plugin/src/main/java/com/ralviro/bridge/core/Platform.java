package com.ralviro.bridge.core;

import java.util.Locale;

/** The operating system and CPU this Java process is running on, as the bridge releases name them. */
public final class Platform {
  private final String os;
  private final String arch;

  private Platform(String os, String arch) {
    this.os = os;
    this.arch = arch;
  }

  /** What this server needs, or null when the bridge program has no build for it. */
  public static Platform current() {
    // Missing properties become "" and give null.
    return of(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
  }

  static Platform of(String osName, String osArch) {
    String name = osName.toLowerCase(Locale.ROOT);
    String os;
    // "darwin" holds "win", so the Mac names are matched first.
    if (name.contains("mac") || name.contains("darwin")) os = "darwin";
    else if (name.contains("win")) os = "windows";
    else if (name.contains("linux")) os = "linux";
    else return null;

    String machine = osArch.toLowerCase(Locale.ROOT);
    String arch;
    // Only these spellings are recognized; 32-bit x86 and other CPUs give null.
    if (machine.equals("amd64") || machine.equals("x86_64")) arch = "amd64";
    else if (machine.equals("aarch64") || machine.equals("arm64")) arch = "arm64";
    else return null;

    // Windows always uses the amd64 build.
    if (os.equals("windows")) arch = "amd64";
    return new Platform(os, arch);
  }

  public String os() {
    return os;
  }

  public String arch() {
    return arch;
  }

  public boolean windows() {
    return os.equals("windows");
  }

  /** The file the release feed names for this platform. */
  public String releaseFile() {
    // For example, "bridge-linux-arm64" or "bridge-windows-amd64.exe".
    return "bridge-" + os + "-" + arch + (windows() ? ".exe" : "");
  }

  /** The name the binary is stored under on this machine. */
  public String localFile() {
    // The same name for every CPU, so an update replaces the file in place.
    return windows() ? "bridge.exe" : "bridge";
  }
}
