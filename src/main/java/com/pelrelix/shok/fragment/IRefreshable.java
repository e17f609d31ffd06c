package com.pelrelix.shok.fragment;

/**
 * Contract for a screen whose data can be reloaded on demand.
 */
public interface IRefreshable {
    void reloadData();
}
