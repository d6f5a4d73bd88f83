/*
 * Four style variants; entries wraps values() once and returns that same object on every call.
 */
package br.com.alletix.suporte;

public enum Tone {
  PRIMARY,
  SOLID,
  GHOST,
  DANGER;

  private static final o1.a_2 entries;

  static {
    entries = new o1.b(values());
  }

  public static o1.a_2 getEntries() {
    return entries;
  }
}
