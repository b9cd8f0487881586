/*
 * Stand-in for the maker's metrics client. The statistics service it reports to can't be had, so
 * this keeps the graphs and writes the plotters' values to the plug-in's log instead of sending them.
 */
package net.welsarel.mc.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Metrics {

	/** Time between two reports, in milliseconds */
	protected static final long REPORT_INTERVAL = 10 * 60 * 1000;

	private final List<Graph> graphs = new ArrayList<Graph>();
	private final Runnable beforeReport;
	private Timer timer;

	protected Metrics(Runnable beforeReport) {
		this.beforeReport = beforeReport;
	}

	public Graph createGraph(String name) {
		Graph graph = new Graph(name);
		synchronized (graphs) {
			graphs.add(graph);
		}
		return graph;
	}

	public synchronized void start() {
		if (timer != null)
			return;
		timer = new Timer("Metrics", true);
		timer.schedule(new TimerTask() {
			@Override public void run() {
				report();
			}
		}, 0, REPORT_INTERVAL);
	}

	public synchronized void stop() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/** Runs the given Runnable, then logs each graph's plotter values */
	protected void report() {
		beforeReport.run();
		StringBuilder sb = new StringBuilder("Metrics report:");
		synchronized (graphs) {
			for (Graph graph : graphs) {
				sb.append("\n  ").append(graph.name).append(':');
				for (Plotter plotter : graph.getPlotters())
					sb.append(' ').append(plotter.name).append('=').append(plotter.getValue());
			}
		}
		log(sb.toString());
	}

	protected abstract void log(String message);

	public static class Graph {
		public final String name;
		private final List<Plotter> plotters = new ArrayList<Plotter>();

		Graph(String name) {
			this.name = name;
		}

		public synchronized void addPlotter(Plotter plotter) {
			plotters.add(plotter);
		}

		synchronized List<Plotter> getPlotters() {
			return new ArrayList<Plotter>(plotters);
		}
	}

	public static abstract class Plotter {
		public final String name;

		public Plotter(String name) {
			this.name = name;
		}

		public abstract int getValue();
	}
}
