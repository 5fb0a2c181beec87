// Stand-in for the RxBus event bus (com.blankj.rxbus): posts reach the subscribers whose event type
// matches, on the scheduler each subscriber gave; only the members the app calls.
package com.blankj.rxbus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Scheduler;

public final class RxBus {
    private static final RxBus DEFAULT = new RxBus();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public abstract static class Callback<T> {
        public abstract void onEvent(T t);
    }

    public interface Fn<T> {
        void onEvent(T t);
    }

    /** Lets Kotlin write {@code RxBus.Callback<Msg> { msg -> }}. */
    public static <T> Callback<T> Callback(final Fn<T> fn) {
        // A Callback subclass that names its event type hears only events of that type, but a
        // callback made here keeps only the type variable T. Subscription then falls back to
        // Object.class, so this callback hears every untagged post of any type.
        return new Callback<T>() {
            @Override
            public void onEvent(T t) {
                fn.onEvent(t);
            }
        };
    }

    private static final class Subscription {
        final Object subscriber;
        final String tag;
        final Scheduler scheduler;
        final Callback<Object> callback;
        final Class<?> type;

        @SuppressWarnings("unchecked")
        Subscription(Object subscriber, String tag, Scheduler scheduler, Callback<?> callback) {
            this.subscriber = subscriber;
            this.tag = tag;
            this.scheduler = scheduler;
            this.callback = (Callback<Object>) callback;
            Type type = callback.getClass().getGenericSuperclass();
            Type arg = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
            this.type = arg instanceof Class ? (Class<?>) arg : Object.class;
        }
    }

    private final List<Subscription> subscriptions = new ArrayList<>();

    public <T> void subscribe(Object subscriber, Callback<T> callback) {
        add(new Subscription(subscriber, "", null, callback));
    }

    public <T> void subscribe(Object subscriber, Scheduler scheduler, Callback<T> callback) {
        add(new Subscription(subscriber, "", scheduler, callback));
    }

    public <T> void subscribe(Object subscriber, String tag, Scheduler scheduler, Callback<T> callback) {
        add(new Subscription(subscriber, tag, scheduler, callback));
    }

    private synchronized void add(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (subscriptions.get(i).subscriber == subscriber) subscriptions.remove(i);
        }
    }

    /** Posts without a tag: only subscribers that gave no tag hear it. */
    public void post(final Object event) {
        List<Subscription> targets;
        synchronized (this) {
            targets = new ArrayList<>(subscriptions);
        }
        for (final Subscription s : targets) {
            if (!s.tag.isEmpty() || !s.type.isInstance(event)) continue;
            Runnable deliver = new Runnable() {
                @Override
                public void run() {
                    synchronized (RxBus.this) {
                        if (!subscriptions.contains(s)) return;
                    }
                    s.callback.onEvent(event);
                }
            };
            if (s.scheduler == null) deliver.run();
            else s.scheduler.scheduleDirect(deliver);
        }
    }
}
