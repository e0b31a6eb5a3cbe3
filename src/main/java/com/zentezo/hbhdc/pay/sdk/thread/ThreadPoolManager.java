/*
 * Lazily built singleton that gives callers one shared pool. getInstance creates the instance and
 * the static executor under the class lock, and execute hands tasks to that executor. Pool threads
 * come from NamedThreadFactory, and rejected tasks go to RejectHandler.
 */
package com.zentezo.hbhdc.pay.sdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {
    private static ThreadPoolManager instance = null;

    /**
     * 用来进行任务分发，决定任务是丢弃、放入等待队列 或 交给普通线程执行的核心管理
     */
    private static ExecutorService executor;

    /**
     * Names threads ThreadPoolManager1, ThreadPoolManager2 and so on, counting per factory, and
     * prints each name.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        // 原子性的整数
        private AtomicInteger atomicInteger = new AtomicInteger(0);
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            String name = ThreadPoolManager.class.getSimpleName() + atomicInteger.addAndGet(1);
            System.out.println(name);
            thread.setName(name);
            return thread;
        }
    }

    public static ThreadPoolManager getInstance() {
        // 解决线程安全问题
        if (instance == null || executor == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
                // 第一次启动，初始化，最多有8个线程
                if (executor == null) {
                    // Three core threads and at most eight; extra threads end after 10 idle
                    // seconds, and queued tasks wait in an unbounded LinkedBlockingQueue.
                    executor = new ThreadPoolExecutor(3, 8, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(), new RejectHandler());
                }
            }
        }
        return instance;
    }

    /**
     * 执行任务
     */
    public void execute(Runnable r) {
        executor.execute(r);
    }

    /**
     * Only prints a message, so a rejected task is dropped.
     */
    private static class RejectHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            System.out.println("Thread error.............");
        }
    }

}
