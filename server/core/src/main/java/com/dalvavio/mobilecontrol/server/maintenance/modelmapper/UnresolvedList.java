/*
 * Collects device models that could not be resolved into a JSON document whose list sits under the
 * key unresolved_devices. It builds one Unresolved entry per DeviceModel, holding its platform
 * enum name, manufacturer and model.
 */
package com.dalvavio.mobilecontrol.server.maintenance.modelmapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.devicemodel.DeviceModel;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnresolvedList {

	/**
	 * Keeps input order and duplicates, and an empty input yields an empty list. A model with a
	 * null platform throws, because its enum name is read.
	 */
	public static UnresolvedList fromDeviceModels(List<DeviceModel> unresolvedModels) {
		UnresolvedList list = new UnresolvedList();
		for (DeviceModel deviceModel : unresolvedModels) {
			Unresolved u = new Unresolved();
			u.setPlatform(deviceModel.getPlatform().name());
			u.setManufacturer(deviceModel.getManufacturer());
			u.setModel(deviceModel.getModel());
			list.add(u);
		}
		return list;
	}

	public int size() {
		return unresolvables.size();
	}

	@JsonProperty("unresolved_devices")
	private List<Unresolved> unresolvables = new ArrayList<>();
		
	public void add(Unresolved unresolvable) {
		unresolvables.add(unresolvable);
	}

	public List<Unresolved> getUnresolvables() {
		return unresolvables;
	}

	public void setUnresolvables(List<Unresolved> unresolvables) {
		// size and toString read this list directly, so it must not be set to null.
		this.unresolvables = unresolvables;
	}

	@Override
	public String toString() {
		return "UnresolvedList [#unresolvables=" + unresolvables.size() + "]";
	}
	
}
