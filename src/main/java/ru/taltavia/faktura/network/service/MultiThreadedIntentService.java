package ru.taltavia.faktura.network.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IntentService, обрабатывающий каждый пришедший Intent в своём рабочем потоке:
 * запросы выполняются параллельно. Сервис останавливается, когда обработан последний.
 */
public abstract class MultiThreadedIntentService extends Service {
    private static final int MAX_THREADS = 4;

    private ExecutorService executor;
    private int runningTasks;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(MAX_THREADS);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        synchronized (this) {
            runningTasks++;
            lastStartId = startId;
        }
        executor.execute(() -> {
            try {
                onHandleIntent(intent);
            } finally {
                synchronized (MultiThreadedIntentService.this) {
                    if (--runningTasks == 0) stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Вызывается в рабочем потоке для каждого запуска сервиса.
     */
    protected abstract void onHandleIntent(Intent intent);
}
