/*
 * Stand-in for the host platform's kd.bos.algo.CacheHint: options for DataSet.cache. The
 * in-process cache of this stand-in needs none, so it only exists to be passed.
 */
package kd.bos.algo;

public class CacheHint {
}
