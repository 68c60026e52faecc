package com.lanrivio.streamon.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * These handlers hold their target only weakly, so queued messages do not keep an Activity or
 * other owner from being collected.
 */
public class StaticHandlerFactory {
    /**
     *
     * @param handler : Interface which handler will send message to
     * @param looper : Looper which handler will process
     * @return : StaticHandler which WeakReference to the IStaticHandler
     */
    public static StaticHandler create(IStaticHandler handler, Looper looper) {
        return new StaticHandler(handler, looper);
    }

    /**
     *
     * @param handler : Interface which handler will send message to
     * @return : StaticHandler which WeakReference to the IStaticHandler
     */
    public static StaticHandler create(IStaticHandler handler) {
        return new StaticHandler(handler);
    }

    public static class StaticHandler extends Handler {
        WeakReference<IStaticHandler> weakRef;

        /**
         * Without a Looper, this uses the calling thread's Looper and fails on a thread that has
         * none.
         */
        public StaticHandler(IStaticHandler handler) {
            weakRef = new WeakReference<>(handler);
        }

        public StaticHandler(IStaticHandler handler, Looper looper) {
            super(looper);
            weakRef = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            // After the target is collected, incoming messages are dropped silently.
            IStaticHandler target = weakRef.get();
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }

    public interface IStaticHandler {
        void handleMessage(Message msg);
    }
}
