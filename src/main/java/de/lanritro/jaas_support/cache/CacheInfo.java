/*
 * Immutable snapshot of a cache's hit rate and hit and miss counts, as returned by
 * AuthenticationCache.getStats.
 */
package de.lanritro.jaas_support.cache;

public class CacheInfo {
	private final double hitRate;
	private final long hitCount;
	private final long missCount;

	public CacheInfo(double hitRate, long hitCount, long missCount) {
		this.hitRate = hitRate;
		this.hitCount = hitCount;
		this.missCount = missCount;
	}

	/**
	 * All-zero statistics, as reported when nothing is cached.
	 */
	public CacheInfo() {
		this(0.0, 0 , 0);
	}
	
	public double getHitRate() {
		return hitRate;
	}

	public long getHitCount() {
		return hitCount;
	}

	public long getMissCount() {
		return missCount;
	}
}
