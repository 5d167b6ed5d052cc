package br.com.dm.bio.gui;

/**
 * Recursos comuns das classes do Bio.
 */
public interface Resources {
}
