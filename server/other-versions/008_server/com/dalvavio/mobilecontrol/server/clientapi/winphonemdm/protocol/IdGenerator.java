/*
 * Hands out consecutive Long ids. reset stores initialId minus one (default initialId is 1), so
 * the first next() returns initialId, and current() repeats the last id handed out. setInitialId
 * restarts the sequence.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol;

import java.io.Serializable;

public class IdGenerator implements Serializable {
	private static final long serialVersionUID = 3564338409084799816L;
	
	private Long nextId;
	private Long initialId;
	
	public IdGenerator() {
		this(1L);
	}
	
	public IdGenerator(long initialId) {
		this.initialId = initialId;
		reset();
	}
	
	public Long next() {
		nextId++;
		return nextId;
	}
	
	public Long current() {
		return nextId;
	}
	
	public void reset() {
		nextId = initialId - 1L;
	}
	
	public void setInitialId(long id) {
		initialId = id;
		reset();
	}
}
