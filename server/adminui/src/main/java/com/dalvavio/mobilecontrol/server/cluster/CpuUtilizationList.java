package com.dalvavio.mobilecontrol.server.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * CPU samples of one cluster node, oldest first. Each sample is the idle fraction of that moment,
 * from 0 (busy) to 1 (idle).
 */
public class CpuUtilizationList implements Serializable {

    private static final long serialVersionUID = 4022815064309214811L;

    private final List<Number> samplesIdle = new ArrayList<>();

    public List<Number> getSamplesIdle() {
        return samplesIdle;
    }

    public void addSampleIdle(Number idleFraction) {
        samplesIdle.add(idleFraction);
    }
}
