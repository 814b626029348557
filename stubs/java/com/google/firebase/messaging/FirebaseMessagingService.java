// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging).
// Messages and tokens come from Google's FCM servers through the Play services app, neither of
// which these machines have. The service still handles the starts FCM would make: an Intent of
// action ACTION_MESSAGING_EVENT ("com.google.firebase.MESSAGING_EVENT", the action the SDK's
// manifest entry filters on) whose extras are the message Bundle (see RemoteMessage) calls
// onMessageReceived, and ACTION_NEW_TOKEN with the extra EXTRA_TOKEN calls onNewToken; both run
// on a worker thread, one at a time, after which the start is stopped.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Stand-in only: the start that hands over a new registration token. */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final Object executorLock = new Object();
    private ExecutorService executor;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        String action = intent == null ? null : intent.getAction();
        Runnable work = null;
        if (ACTION_MESSAGING_EVENT.equals(action)) {
            final Bundle extras = intent.getExtras();
            work = new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(new RemoteMessage(extras));
                }
            };
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            final String token = intent.getStringExtra(EXTRA_TOKEN);
            work = new Runnable() {
                @Override
                public void run() {
                    onNewToken(token);
                }
            };
        }
        if (work == null) {
            stopSelf(startId);
        } else {
            final Runnable task = work;
            executor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        stopSelf(startId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (executorLock) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
        super.onDestroy();
    }

    private ExecutorService executor() {
        synchronized (executorLock) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "FirebaseMessagingService");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            return executor;
        }
    }
}
