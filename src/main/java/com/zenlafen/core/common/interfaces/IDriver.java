package com.zenlafen.core.common.interfaces;

/**
 * Marker type of a storage driver.
 */
public interface IDriver {
}
