/*
 * Four style variants.
 */
package br.com.alletix.suporte;

public enum Tone {
  PRIMARY,
  SOLID,
  GHOST,
  DANGER;
}
