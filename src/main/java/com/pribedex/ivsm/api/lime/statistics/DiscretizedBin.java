package com.pribedex.ivsm.api.lime.statistics;

/**
 * One bin of a discretized numeric column; it carries no values of its own yet.
 */
public class DiscretizedBin {
}
