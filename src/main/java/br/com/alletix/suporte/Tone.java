/*
 * Four style variants; entries wraps values() once and returns that same object on every call.
 */
package br.com.alletix.suporte;

public enum Tone {
  PRIMARY,
  SOLID,
  GHOST,
  DANGER;

  private static final kotlin.enums.EnumEntries<Tone> entries;

  static {
    entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
  }

  public static kotlin.enums.EnumEntries<Tone> getEntries() {
    return entries;
  }
}
