/*
 * Keeps one lazily created shared instance holding a 20-thread fixed pool and a 5-permit
 * semaphore, both exposed through getters. waitTerminated shuts the pool down and polls once per
 * second until all submitted tasks finish, so after it the pool takes no new tasks.
 */
package com.tencent.bk.devops.atom.task.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 *  开启线程池并控制线程池最大并发数
 */
public class SemaphoreUtil {

    /**
     * 开启20个线程执行任务
     */
    private static final int THREAD_COUNT = 20;

    private final ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_COUNT);

    private final Semaphore semaphore = new Semaphore(5);

    private static SemaphoreUtil semaphoreUtil = null;

    private SemaphoreUtil() {

    }

    /**
     * Synchronized so concurrent first callers cannot each create an instance and its pool.
     */
    public static synchronized SemaphoreUtil getInstance() {
        if (semaphoreUtil == null) {
            semaphoreUtil = new SemaphoreUtil();
        }
        return semaphoreUtil;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }

    public void waitTerminated() {
        getThreadPool().shutdown();
        while (true) {
            if (getThreadPool().isTerminated()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
