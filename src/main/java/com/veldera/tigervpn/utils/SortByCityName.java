package com.veldera.tigervpn.utils;

import com.veldera.tigervpn.datasets.Server;

import java.util.Comparator;

/**
 * Orders servers by their city (verbose_name), ignoring case.
 */
public class SortByCityName implements Comparator<Server> {
    @Override
    public int compare(Server lhs, Server rhs) {
        // Case-insensitive, so "paris" and "Paris" are equal and keep their order under a stable
        // sort.
        return lhs.verbose_name.compareToIgnoreCase(rhs.verbose_name);
    }
}
