/*
 * Models sixteen live controls, two banks of eight, each bound to one or more mix, effect or
 * navigation targets. A Slot keeps its target set, serialised as comma-separated enum names, and a
 * macro position moved through moveMacro deltas. It also keeps soft-takeover state: takeMIDI maps
 * incoming values, applied records what was used, and resetMIDI forces a fresh pickup.
 */
package com.bratetra.studiopro;

import java.util.EnumSet;
import java.util.StringJoiner;

final class LiveControlBank {
  static final int BANK_SIZE = 8;
  static final int SIZE = BANK_SIZE * 2;

  enum Target {
    LAYER_1("Volume da camada 1", "Camada 1"),
    LAYER_2("Volume da camada 2", "Camada 2"),
    LAYER_3("Volume da camada 3", "Camada 3"),
    LAYER_4("Volume da camada 4", "Camada 4"),
    BALANCE("Balanço entre camadas 1 e 2", "Balanço"),
    TRACK("Volume da faixa selecionada", "Faixa"),
    RHYTHM("Volume do ritmo", "Ritmo"),
    MASTER("Volume geral", "Geral"),
    REVERB("Reverb do Palco", "Reverb"),
    CHORUS("Chorus do Palco", "Chorus"),
    DELAY("Delay", "Delay"),
    DRIVE("Saturação", "Saturação"),
    COMPRESSOR("Compressão", "Compressor"),
    TONE("Brilho do mix", "Brilho"),
    CUTOFF("Cutoff do Synth", "Cutoff"),
    RESONANCE("Ressonância do Synth", "Ressonância"),
    ATTACK("Attack do Synth", "Attack"),
    RELEASE("Release do Synth", "Release"),
    EXPRESSION("Expressão", "Expressão"),
    MODULATION("Modulação", "Modulação"),
    TEMPO("Andamento do ritmo", "Tempo"),
    TRANSPOSE("Transposição", "Transpor"),
    PATCH_LIST("Navegar nos timbres SF2", "Timbres"),
    RHYTHM_LIST("Navegar no banco de ritmos", "Lista ritmos");

    final String label;
    final String shortLabel;

    Target(String label, String shortLabel) {
      this.label = label;
      this.shortLabel = shortLabel;
    }

    int layerPart() {
      // Relies on the four layers being declared first, so they map to parts 0 to 3 and every
      // other target to -1.
      return ordinal() <= LAYER_4.ordinal() ? ordinal() : -1;
    }

    boolean navigation() {
      return this == PATCH_LIST || this == RHYTHM_LIST;
    }
  }

  /**
   * Indexed by slot number, so it holds exactly SIZE entries.
   */
  private static final Target[] DEFAULTS = {
    Target.LAYER_1,
    Target.LAYER_2,
    Target.LAYER_3,
    Target.LAYER_4,
    Target.BALANCE,
    Target.TRACK,
    Target.RHYTHM,
    Target.MASTER,
    Target.REVERB,
    Target.CHORUS,
    Target.DELAY,
    Target.CUTOFF,
    Target.RESONANCE,
    Target.ATTACK,
    Target.RELEASE,
    Target.TEMPO,
  };

  static Target defaultTarget(int index) {
    return DEFAULTS[index];
  }

  static int limit(int value) {
    return Math.max(0, Math.min(100, value));
  }

  static final class Slot {
    private EnumSet<Target> targets;
    private int position;

    private boolean acquired;
    private int acquiredLevel;
    private int acquiredPosition;
    private int previous = -1;
    private int lastApplied = -1;

    Slot(int index, String assignment, int volume) {
      targets = EnumSet.noneOf(Target.class);
      // Unknown names, including the empty string a blank assignment splits into, throw and are
      // skipped.
      for (String value : assignment.split(",")) {
        try {
          targets.add(Target.valueOf(value));
        } catch (IllegalArgumentException ignored) {
        }
      }
      // Navigation targets cannot join a macro; for PATCH_LIST,RHYTHM_LIST this empties the set
      // and the slot default is used.
      if (targets.size() > 1) targets.removeIf(Target::navigation);
      if (targets.isEmpty()) targets.add(defaultTarget(index));
      position = limit(volume);
    }

    EnumSet<Target> targets() {
      return targets.clone();
    }

    Target target() {
      // EnumSet iterates in declaration order, so this is the earliest-declared target.
      return targets.iterator().next();
    }

    boolean macro() {
      return targets.size() > 1;
    }

    int position() {
      return position;
    }

    void assign(EnumSet<Target> assignment) {
      targets = assignment.clone();
      position = 50;
      resetMIDI();
    }

    String assignment() {
      StringJoiner joiner = new StringJoiner(",");
      for (Target target : targets) joiner.add(target.name());
      return joiner.toString();
    }

    /**
     * Returns the clamped change for the caller to apply to each macro target; position 50 with
     * value 120 gives 100 and a delta of 50.
     */
    int moveMacro(int value) {
      int next = limit(value);
      int delta = next - position;
      position = next;
      return delta;
    }

    // Soft takeover: the controller only takes effect once it reaches or crosses the
    // current level, then the rest of its travel is scaled around that pickup point.
    int takeMIDI(int value, int target) {
      // A level changed elsewhere since the last applied value must be picked up again.
      if (acquired && lastApplied != target) resetMIDI();
      if (acquired && value == previous) return target;
      boolean crossed =
          previous >= 0
              && (previous < target && value >= target || previous > target && value <= target);
      previous = value;
      if (!acquired) {
        // With no previous reading, right after a reset, only a value within 1 of the level
        // acquires.
        if (Math.abs(value - target) > 1 && !crossed) return -1;
        acquired = true;
        acquiredLevel = target;
        acquiredPosition =
            target == 0 || target == 100 ? value : Math.max(1, Math.min(99, value));
        return target;
      }
      if (value == acquiredPosition) return acquiredLevel;
      if (value < acquiredPosition) {
        return Math.round(value * (float) acquiredLevel / acquiredPosition);
      }
      // Level 60 picked up at 65: value 80 gives 60 + round(15 * 40 / 35) = 77, 100 gives 100, and
      // 30 gives round(30 * 60 / 65) = 28.
      return acquiredLevel
          + Math.round((value - acquiredPosition) * (100 - acquiredLevel)
              / (100.0F - acquiredPosition));
    }

    void applied(int value) {
      lastApplied = value;
    }

    void resetMIDI() {
      acquired = false;
      previous = -1;
      lastApplied = -1;
    }
  }
}
