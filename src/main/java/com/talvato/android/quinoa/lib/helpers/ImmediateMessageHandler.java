package com.talvato.android.quinoa.lib.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Hands messages to receiveMessage, one at a time and in order, on a background thread of its own.
 * The thread starts with the first message and ends when stopListeningForMessages is called; the
 * next message starts a new one.
 *
 * @param <T> Type of the messages.
 */
public abstract class ImmediateMessageHandler<T> {

    private static final int MESSAGE = 1;

    public final String threadName;
    private Handler handler;

    public ImmediateMessageHandler(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Called on the handler thread for each message.
     */
    public abstract void receiveMessage(T message);

    public synchronized void sendMessage(T message) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(threadName);
            thread.start();
            handler = new Handler(thread.getLooper(), new Handler.Callback() {
                @Override
                @SuppressWarnings("unchecked")
                public boolean handleMessage(Message msg) {
                    receiveMessage((T) msg.obj);
                    return true;
                }
            });
        }
        handler.sendMessage(handler.obtainMessage(MESSAGE, message));
    }

    /**
     * Ends the handler thread once the messages already sent are handled. Called from
     * receiveMessage while later messages wait, it does nothing, so that they are not handled
     * alongside a new thread; a later call stops it.
     */
    public synchronized void stopListeningForMessages() {
        if (handler == null) {
            return;
        }
        if (Looper.myLooper() == handler.getLooper() && handler.hasMessages(MESSAGE)) {
            return;
        }
        handler.getLooper().quitSafely();
        handler = null;
    }
}
