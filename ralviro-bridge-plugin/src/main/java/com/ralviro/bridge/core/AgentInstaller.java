/*
 * Finds the bridge executable for the current OS and CPU in a given directory, keeping it in step
 * with a JSON release feed. ensure reads the feed (at most 1 MiB), and fileFor picks the entry
 * named after the platform's release file. If the feed's sha256 differs from the local copy's, or
 * there is no local copy, install downloads to a ".part" file, hashing while it writes, and moves
 * it into place only when the digest matches. An unreadable feed, a feed with no entry for this
 * platform, or a failed download falls back to an existing non-empty local copy. Each path that
 * returns a binary marks it executable first.
 */
package com.ralviro.bridge.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Finds the bridge program this mod runs, downloading it when needed. */
public final class AgentInstaller {
  /**
   * The release feed is read from apiBase + "/api/bridge/agent/latest"; the caller passes the base
   * it wants. The mods pass this one, which the system property ralviro.bridge.api can replace.
   */
  public static final String DEFAULT_API =
      System.getProperty("ralviro.bridge.api", "https://services.bridge.example");
  /** Largest bridge download accepted; anything bigger is stopped early. */
  private static final long MAX_BYTES = 120L * 1024 * 1024;

  private AgentInstaller() {}

  /** Returns a usable bridge binary, downloading and verifying one if needed. */
  public static Path ensure(Path dir, String apiBase) throws IOException {
    // Platform.current yields null for any OS or CPU without a release name, so there is nothing
    // to look up and the method fails before touching the directory.
    Platform platform = Platform.current();
    if (platform == null)
      throw new IOException("there is no bridge build for "
          + System.getProperty("os.name") + " on " + System.getProperty("os.arch"));
    Path binary = dir.resolve(platform.localFile());
    // A zero-byte file counts as absent; this flag decides every fallback below.
    boolean present = Files.isRegularFile(binary) && Files.size(binary) > 0;

    JsonObject file;
    try {
      // Gson parse failures and the IllegalStateException from getAsJsonObject are
      // RuntimeExceptions, so they reach the same catch as network errors.
      JsonObject latest = new JsonParser().parse(new String(get(
          apiBase + "/api/bridge/agent/latest", 1 << 20), StandardCharsets.UTF_8)).getAsJsonObject();
      file = fileFor(latest, platform);
    } catch (IOException | RuntimeException e) {
      // Offline fallback: the existing copy is used without checking its hash.
      if (present) {
        makeExecutable(binary);
        return binary;
      }
      // Runtime failures are wrapped so callers only ever handle IOException.
      throw e instanceof IOException ? (IOException) e
          : new IOException("the RalviRo release feed could not be read", e);
    }
    if (file == null) {
      if (present) {
        makeExecutable(binary);
        return binary;
      }
      throw new IOException("the current bridge release has no build for "
          + platform.os() + "/" + platform.arch());
    }
    // hex() produces lowercase, so the comparison ignores case in case the feed lists uppercase
    // digits.
    if (present && file.get("sha256").getAsString().equalsIgnoreCase(sha256(binary))) {
      makeExecutable(binary);
      return binary;
    }

    // The directory may not exist yet when no copy was present.
    Files.createDirectories(dir);
    try {
      // Writing to a sibling ".part" file (for example "bridge.part") means the real binary is
      // never left half-written.
      install(file, dir.resolve(platform.localFile() + ".part"), binary);
    } catch (IOException e) {
      // A failed update keeps the older copy. For example, a checksum mismatch leaves the previous
      // binary in use.
      if (!present) throw e;
    }
    makeExecutable(binary);
    return binary;
  }

  /**
   * Returns the first entry whose name equals releaseFile(), for example "bridge-linux-arm64", or
   * null when there is no "files" array or no entry matches.
   */
  static JsonObject fileFor(JsonObject latest, Platform platform) {
    JsonArray files = latest.getAsJsonArray("files");
    if (files == null) return null;
    for (JsonElement element : files) {
      JsonObject file = element.getAsJsonObject();
      if (platform.releaseFile().equals(file.get("name").getAsString())) return file;
    }
    return null;
  }

  private static void install(JsonObject file, Path part, Path binary) throws IOException {
    try {
      // The digest is computed while streaming, so the file is not read a second time.
      String digest = download(file.get("url").getAsString(), part);
      if (!digest.equalsIgnoreCase(file.get("sha256").getAsString()))
        throw new IOException("the bridge download does not match its sha256, nothing was installed");
      // The move happens only after the digest matched, and it overwrites an older binary.
      Files.move(part, binary, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move this does nothing; after any failure it removes the partial file.
      Files.deleteIfExists(part);
    }
  }

  private static void makeExecutable(Path binary) {
    File file = binary.toFile();
    // The second argument grants execute to the owner only, and the boolean result is not checked.
    if (!file.canExecute()) file.setExecutable(true, true);
  }

  private static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    // The 60 s limit applies to each read, not to the whole transfer.
    connection.setReadTimeout(60_000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "ralviro-bridge-minecraft");
    // getResponseCode sends the request. Any status other than 200 ends the attempt, and the
    // connection is released first.
    int status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("the RalviRo release feed answered HTTP " + status);
    }
    return connection;
  }

  /**
   * Buffers the whole body in memory and checks the size after each chunk. With limit 1,048,576,
   * at most limit + 8192 bytes are held before it aborts.
   */
  private static byte[] get(String url, int limit) throws IOException {
    HttpURLConnection connection = open(url);
    try (InputStream in = connection.getInputStream();
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
        if (out.size() > limit) throw new IOException("the release feed answer is too large");
      }
      return out.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Hashes and writes in one pass. MAX_BYTES is 125,829,120 bytes, and the chunk that crosses it
   * is neither hashed nor written. install's finally deletes the partial file.
   */
  private static String download(String url, Path target) throws IOException {
    MessageDigest sha = digest();
    HttpURLConnection connection = open(url);
    long total = 0;
    try (InputStream in = connection.getInputStream();
         OutputStream out = Files.newOutputStream(target)) {
      byte[] buffer = new byte[64 * 1024];
      for (int read; (read = in.read(buffer)) != -1; ) {
        total += read;
        if (total > MAX_BYTES) throw new IOException("the bridge download is larger than expected");
        sha.update(buffer, 0, read);
        out.write(buffer, 0, read);
      }
    } finally {
      connection.disconnect();
    }
    return hex(sha.digest());
  }

  /**
   * Used to compare the installed binary with the feed's sha256.
   */
  static String sha256(Path file) throws IOException {
    MessageDigest sha = digest();
    try (InputStream in = Files.newInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      for (int read; (read = in.read(buffer)) != -1; ) sha.update(buffer, 0, read);
    }
    return hex(sha.digest());
  }

  /**
   * Wrapping keeps the callers' throws clause to IOException.
   */
  private static MessageDigest digest() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    // "%02x" turns each signed byte into two lowercase hex digits (-1 gives "ff"), so SHA-256
    // yields 64 characters.
    for (byte b : bytes) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
