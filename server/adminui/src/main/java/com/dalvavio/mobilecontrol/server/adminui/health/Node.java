/*
 * Holds what the health page shows for one cluster node: its name, its running flag, its node
 * information and a line chart of CPU usage. The chart is created on the first updateCpuUsageModel
 * call. Each call then writes busy percentages, computed from idle samples, into the chart's
 * single series by sample position.
 */
package com.dalvavio.mobilecontrol.server.adminui.health;

import com.dalvavio.mobilecontrol.server.cluster.CpuUtilizationList;
import com.dalvavio.mobilecontrol.server.cluster.NodeInformation;

import org.primefaces.model.chart.Axis;
import org.primefaces.model.chart.AxisType;
import org.primefaces.model.chart.LineChartModel;
import org.primefaces.model.chart.LineChartSeries;

public class Node {

    private String nodeName;

    private boolean running;

    private NodeInformation info;

    private LineChartModel cpuUsageModel;

    public Node() {
    }

    /**
     * Builds the chart with a y range of 0 to 100 percent, an x range of 0 to 60, and one filled
     * series seeded with the point (0, 0). The x tick format is empty, so no x labels are printed.
     * Calling this again replaces the model and drops any plotted data.
     */
    public void initCpuModel() {
        cpuUsageModel = new LineChartModel();
        cpuUsageModel.setShowDatatip(false);
        cpuUsageModel.setShowPointLabels(false);
        cpuUsageModel.setExtender("cpuChartCfg");
        cpuUsageModel.setSeriesColors("1987CB");
        final Axis yAxis = cpuUsageModel.getAxis(AxisType.Y);
        yAxis.setMin(0);
        yAxis.setMax(100);
        yAxis.setTickCount(5);
        final Axis xAxis = cpuUsageModel.getAxis(AxisType.X);
        xAxis.setMin(0);
        xAxis.setMax(60);
        xAxis.setTickCount(1);
        xAxis.setTickFormat("");

        final LineChartSeries series = new LineChartSeries();
        series.setFill(true);
        series.getData().put(0, 0);
        cpuUsageModel.addSeries(series);
    }

    public void updateCpuUsageModel(final CpuUtilizationList list) {
        if (cpuUsageModel == null) {
            initCpuModel();
        }

        // Index 0 exists because initCpuModel always adds exactly one series.
        final LineChartSeries series = (LineChartSeries) cpuUsageModel.getSeries().get(0);
        Long pos = 0L;
        for (final Number number : list.getSamplesIdle()) {
            // Treats each sample as an idle fraction: idle 0.25 becomes (1 - 0.25) * 100 = 75.0
            // percent busy.
            final Number val = new Double((1 - number.doubleValue()) * 100.0);
            // Positions restart at 0 on every call and overwrite points by key. If the new list is
            // shorter than the last one, the points beyond its length keep their old values.
            series.set(pos++, val);
        }

    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }

    public LineChartModel getCpuUsageModel() {
        return cpuUsageModel;
    }

    public void setCpuUsageModel(final LineChartModel cpuUsageModel) {
        this.cpuUsageModel = cpuUsageModel;
    }

    public NodeInformation getInfo() {
        return info;
    }

    public void setInfo(final NodeInformation info) {
        this.info = info;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }

}
