package com.ralmeza.edgelib;

/**
 * Empty resource holder; this library defines no attributes.
 */
public final class R$attr {
}
