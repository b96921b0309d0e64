/*
 * Loads sound fonts for numbered parts on a background worker and hands each one to a Target once
 * it is ready. Callers record one wanted request per part with select or reset, then call update
 * repeatedly. Each update takes the single finished load from the worker, activates every wanted
 * part whose file is cached, starts at most one new load and trims the cache. select, reset,
 * update and close share unsynchronized arrays and the cache, so they belong on one thread. The
 * worker sees only a cloned request array and the loaded reference. Files are the cache key, so
 * parts asking for the same file share one loaded font.
 */
package com.bratetra.studiopro;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class PerformanceRack implements AutoCloseable {
  private static final class Request {
    final int part;
    final File path;
    final int bank;
    final int program;
    final Consumer<Boolean> status;

    Request(int part, File path, int bank, int program, Consumer<Boolean> status) {
      this.part = part;
      this.path = path;
      this.bank = bank;
      this.program = program;
      this.status = status;
    }
  }

  private static final class Result {
    final Request request;
    final SoundFont font;

    Result(Request request, SoundFont font) {
      this.request = request;
      this.font = font;
    }
  }

  interface Target {
    void use(int part, SoundFont font, int bank, int program);
  }

  /**
   * Cache budget of 48 MiB, measured by the on-disk length of the cached files rather than by
   * decoded memory.
   */
  private static final long CACHE_LIMIT = 48L * 1024L * 1024L;

  private final Target target;
  private final Request[] wanted;
  private final File[] active;
  private final AtomicReference<Result> loaded = new AtomicReference<>();
  /**
   * Access-ordered map: each get or put moves the file to the end, so trim evicts the least
   * recently used fonts first.
   */
  private final LinkedHashMap<File, SoundFont> cache =
      new LinkedHashMap<>(2, 0.75f, true);
  private final int capacity;
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor();
  /**
   * The request the worker is loading; while it is non-null no new load starts, so only one runs
   * at a time.
   */
  private Request loading;
  /**
   * Set when a font is cached or a part drops its font; update trims only then.
   */
  private boolean cacheChanged;
  private volatile boolean closed;

  PerformanceRack(Target target, int parts, int capacity) {
    this.target = target;
    this.capacity = capacity;
    wanted = new Request[parts];
    active = new File[parts];
  }

  void select(int part, File path, int bank, int program,
              Consumer<Boolean> status) {
    // Clearing first deactivates any font the part was playing, so the new request replaces it
    // rather than adding to it.
    reset(part);
    wanted[part] = new Request(part, path, bank, program, status);
  }

  void reset(int part) {
    wanted[part] = null;
    // A part that was only waiting needs no target call; its pending load is dropped later in
    // update once nothing wants the file.
    if (active[part] == null) return;
    active[part] = null;
    target.use(part, null, 0, 0);
    cacheChanged = true;
  }

  void update() {
    Result result = loaded.getAndSet(null);
    if (result != null) {
      // Any finished result, good or failed, frees the worker slot.
      loading = null;
      Request request = result.request;
      if (result.font != null) {
        // The part may have been reset or switched while loading; a font that no part still wants
        // is closed instead of cached.
        if (wants(request.path)) {
          cache.put(request.path, result.font);
          cacheChanged = true;
        } else {
          release(result);
        }
      } else if (wanted[request.part] == request) {
        wanted[request.part] = null;
        request.status.accept(false);
      }
    }
    Request next = null;
    // Wanted entries whose file is cached go live now, which also covers several parts sharing one
    // file; the first missing one in part order becomes the next load.
    for (Request request : wanted) {
      if (request == null) continue;
      SoundFont font = cache.get(request.path);
      if (font != null) {
        wanted[request.part] = null;
        active[request.part] = request.path;
        target.use(request.part, font, request.bank, request.program);
        request.status.accept(true);
      } else if (next == null) {
        next = request;
      }
    }
    if (cacheChanged) {
      cacheChanged = false;
      trim();
    }
    if (loading == null && next != null) {
      loading = next;
      // The worker gets a snapshot so it can prepare every bank and program asked of the same file
      // without reading wanted concurrently.
      Request[] requests = wanted.clone();
      Request request = next;
      worker.execute(() -> load(request, requests));
    }
  }

  private boolean wants(File path) {
    for (Request request : wanted) {
      if (request != null && path.equals(request.path)) return true;
    }
    return false;
  }

  private void load(Request request, Request[] requests) {
    if (closed) return;
    SoundFont font = null;
    try {
      if (request.path.isFile()) {
        font = new SoundFont(request.path, Song.RATE);
        for (Request requested : requests) {
          if (requested != null && request.path.equals(requested.path)) {
            font.prepare(requested.bank, requested.program);
          }
        }
      }
    } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
      // Any failure, including running out of memory, becomes a null font, which update reports as
      // a failed load.
      if (font != null) font.close();
      font = null;
    }
    Result result = new Result(request, font);
    if (closed) {
      release(result);
      return;
    }
    // Closing whatever was still in loaded keeps a result that update never took from leaking; the
    // second closed check covers close running between the first check and the set.
    release(loaded.getAndSet(result));
    if (closed) release(loaded.getAndSet(null));
  }

  private void trim() {
    long bytes = 0;
    // Example: with capacity 5 and six cached fonts, the loop closes the oldest one not in use.
    // Active files are skipped, so the cache can stay over both limits if all of them are playing.
    for (File path : cache.keySet()) bytes += path.length();
    Iterator<Map.Entry<File, SoundFont>> entries = cache.entrySet().iterator();
    while ((cache.size() > capacity || bytes > CACHE_LIMIT)
        && entries.hasNext()) {
      Map.Entry<File, SoundFont> entry = entries.next();
      if (inUse(entry.getKey())) continue;
      bytes -= entry.getKey().length();
      entry.getValue().close();
      entries.remove();
    }
  }

  private boolean inUse(File path) {
    for (File current : active) if (path.equals(current)) return true;
    return false;
  }

  private static void release(Result result) {
    if (result != null && result.font != null) result.font.close();
  }

  @Override
  public void close() {
    closed = true;
    worker.shutdownNow();
    release(loaded.getAndSet(null));
    // Fonts still active on parts are closed here as well, and the target is not told.
    for (SoundFont font : cache.values()) font.close();
    cache.clear();
  }
}
