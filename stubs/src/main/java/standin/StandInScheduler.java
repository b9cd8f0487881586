/* Part of the stand-in server: the Bukkit scheduler. One main thread ticks 20 times a second and runs the sync
 * tasks that are due (and the console's lines); async tasks run on worker threads once their delay is over. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs a main loop of 20 ticks a second that starts due sync tasks in place and hands async ones
 * to daemon workers; unlike CraftScheduler, a null or disabled plug-in is accepted when scheduling
 * instead of being refused.
 */
public final class StandInScheduler implements BukkitScheduler {
	private final StandInServer server;
	private final Thread mainThread;
	private final ExecutorService workers;
	private final AtomicInteger ids = new AtomicInteger();
	private final PriorityQueue<Task> queue = new PriorityQueue<>(
			Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
	private final Set<Integer> running = ConcurrentHashMap.newKeySet();
	private volatile long currentTick;
	private volatile boolean ticking = true;

	StandInScheduler(StandInServer server) {
		this.server = server;
		AtomicInteger workerIds = new AtomicInteger();
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "Worker-" + workerIds.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		mainThread = new Thread(this::loop, "Server thread");
		mainThread.setDaemon(true);
	}

	void start() {
		mainThread.start();
	}

	boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	private void loop() {
		long next = System.nanoTime();
		while (ticking) {
			currentTick++;
			List<Task> due = new ArrayList<>();
			synchronized (queue) {
				while (!queue.isEmpty() && queue.peek().next <= currentTick) {
					due.add(queue.poll());
				}
			}
			for (Task task : due) {
				if (task.cancelled) {
					tasks.remove(task.id);
					continue;
				}
				if (task.period > 0) {
					task.next = currentTick + task.period;
					synchronized (queue) {
						queue.add(task);
					}
				}
				if (task.sync) {
					task.run();
				} else {
					workers.execute(task);
				}
			}
			synchronized (this) {
				notifyAll();
			}
			next += 50_000_000L;
			long sleep = next - System.nanoTime();
			if (sleep > 0) {
				try {
					Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
				} catch (InterruptedException e) {
					return;
				}
			} else {
				next = System.nanoTime();
			}
		}
	}

	/**
	 * Blocks the calling thread (not the main one) until n more ticks have passed.
	 */
	void waitTicks(long n) throws InterruptedException {
		long target = currentTick + n;
		synchronized (this) {
			while (currentTick < target && ticking) {
				wait(100);
			}
		}
	}

	/**
	 * Runs the callable on the main thread and waits for it; at once when already there.
	 */
	<T> T callOnMain(Callable<T> job) throws Exception {
		if (isMainThread()) {
			return job.call();
		}
		FutureTask<T> future = new FutureTask<>(job);
		schedule(null, future, 0, 0, true);
		try {
			return future.get();
		} catch (java.util.concurrent.ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Stops the tick loop and the workers (given a few seconds to finish).
	 */
	void shutdown() {
		ticking = false;
		if (!isMainThread()) {
			try {
				mainThread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		workers.shutdown();
		try {
			if (!workers.awaitTermination(5, TimeUnit.SECONDS)) {
				workers.shutdownNow();
			}
		} catch (InterruptedException e) {
			workers.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	private Task schedule(Plugin plugin, Runnable job, long delay, long period, boolean sync) {
		Task task = new Task(ids.incrementAndGet(), plugin, job, sync, period);
		task.next = currentTick + Math.max(1, delay);
		tasks.put(task.id, task);
		synchronized (queue) {
			queue.add(task);
		}
		return task;
	}

	@Override
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, 0, true).id;
	}

	@Override
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		return scheduleSyncDelayedTask(plugin, task, 0);
	}

	@Override
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		// A period of 0 runs the task once here, since only a positive period repeats, whereas
		// CraftScheduler treats 0 as every tick.
		return schedule(plugin, task, delay, period, true).id;
	}

	@Override
	public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
		FutureTask<T> future = new FutureTask<>(task);
		schedule(plugin, future, 0, 0, true);
		return future;
	}

	@Override
	public void cancelTask(int taskId) {
		Task task = tasks.remove(taskId);
		if (task != null) {
			task.cancelled = true;
		}
	}

	@Override
	public void cancelTasks(Plugin plugin) {
		for (Task task : tasks.values()) {
			if (task.owner == plugin) {
				cancelTask(task.id);
			}
		}
	}

	@Override
	public void cancelAllTasks() {
		for (Task task : tasks.values()) {
			cancelTask(task.id);
		}
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return schedule(plugin, task, 0, 0, true);
	}

	@Override
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		return schedule(plugin, task, 0, 0, false);
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, 0, true);
	}

	private final class Task implements BukkitTask, Runnable {
		final int id;
		final Plugin owner;
		final Runnable job;
		final boolean sync;
		final long period;
		long next;
		volatile boolean cancelled;

		Task(int id, Plugin owner, Runnable job, boolean sync, long period) {
			this.id = id;
			this.owner = owner;
			this.job = job;
			this.sync = sync;
			this.period = period;
		}

		@Override
		public void run() {
			running.add(id);
			try {
				job.run();
			} catch (Throwable t) {
				server.getLogger().log(Level.WARNING, "Task #" + id + " for "
						+ (owner == null ? "the server" : owner.getDescription().getFullName()) + " generated an exception", t);
			} finally {
				running.remove(id);
				if (period <= 0) {
					tasks.remove(id);
				}
			}
		}
	}
}
