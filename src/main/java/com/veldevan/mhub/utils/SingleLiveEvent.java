/*
 * Turns LiveData into a one-shot event. setValue raises a shared pending flag, and every observer
 * registered through observe is wrapped so that it passes a value on only if it can clear that
 * flag first. The first wrapped observer to see a change consumes it. Other observers, and
 * redelivery to an observer after a lifecycle restart, find the flag down and receive nothing.
 */
package com.veldevan.mhub.utils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LiveData that hands each new value to one observer only once.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T t) {
        mPending.set(true);
        super.setValue(t);
    }

    /**
     * For events without data.
     */
    public void postCall() {
        postValue(null);
    }
}
