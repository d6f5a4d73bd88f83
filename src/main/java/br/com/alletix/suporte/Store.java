/*
 * Holds compile-time boolean switches, all true, which the compiler inlines into the code that
 * reads them.
 */
package br.com.alletix.suporte;

public final class Store {
  private Store() {
  }

  public static final boolean ALL_FILES = true;

  public static final boolean SELF_UPDATE = true;

  public static final boolean SIDELOADED = true;

  public static final Store INSTANCE = new Store();
}
