/*
 * Hands out increasing Long ids, starting from an initial id that reset and setInitialId restore.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol;

import java.io.Serializable;

/**
 * Auto-increment id generator
 */
public class IdGenerator implements Serializable {
	private static final long serialVersionUID = 3564338409084799816L;
	private Long nextId;
	private Long initialId;
	
	public IdGenerator() {
		this(1);
	}
	
	public IdGenerator(long initialId) {
		this.initialId = initialId;
		reset();
	}
	
	/**
	 * Increments before returning. With the default initial id of 1, reset leaves 0, so the first
	 * call returns 1 and current() then also returns 1.
	 */
	public Long next() {
		nextId++;
		return nextId;
	}
	
	public Long current() {
		return nextId;
	}
	
	public void reset() {
		// Sets the counter one below initialId, so current() before any next() returns initialId -
		// 1.
		nextId = initialId - 1;
	}
	
	public void setInitialId(long id) {
		initialId = Long.valueOf(id);
		reset();
	}
}
