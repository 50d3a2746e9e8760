/*
 * Time-limited key-value cache. Each entry carries an expiry time in milliseconds, compared with
 * OsDependencies.currentTimeMillis. get drops expired entries one at a time, and scavengeEntries
 * drops them in bulk. cacheMap and observers each have their own lock. Observers hear of additions
 * from put and of removals from get, invalidate and scavengeEntries, and are called on the
 * caller's thread.
 */
package com.solmezo.nbns.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cache<KEY,VALUE>
{
    public interface Observer<KEY,VALUE>
    {
        void onCacheEntryAdded(KEY key, VALUE item);
        void onCacheEntryRemoved(KEY key);
    }
    private static class Value<V>
    {
        long validTill;
        V value;
    }

    private HashMap<KEY,Value<VALUE>> cacheMap = new HashMap<KEY, Value<VALUE>>();
    private List<Observer> observers = new ArrayList<>();


    public VALUE get(KEY key)
    {
        long now = OsDependencies.currentTimeMillis();
        synchronized (cacheMap) {
            Value<VALUE> value = cacheMap.get(key);
            if (value == null) {
                return null;
            }
            // An entry is still valid at exactly validTill. Removing it here notifies observers
            // while cacheMap is locked.
            if (value.validTill < now) {
                // time expired.
                cacheMap.remove(key);
                onValueRemoved(key);
                return null;
            }
            return value.value;
        }
    }

    /**
     * A snapshot copy that can include expired entries, since it checks no times.
     */
    public List<VALUE> getValues()
    {
        synchronized (cacheMap)
        {
            Collection<Value<VALUE>> values = cacheMap.values();
            List<VALUE> result = new ArrayList<>(values.size());
            for (Value<VALUE> v: values)
            {
                result.add(v.value);
            }
            return result;
        }
    }
    public void addObserver(Observer<KEY,VALUE> observer)
    {
        synchronized (observers)
        {
            observers.add(observer);
        }
    }
    public void removeObserver(Observer<KEY,VALUE> observer)
    {
        synchronized (observers)
        {
            observers.remove(observer);
        }
    }
    /**
     * Observers run while the observers lock is held, so a callback must not add or remove
     * observers on the same thread, or this loop throws ConcurrentModificationException.
     */
    protected void onValueAdded(KEY key, VALUE value)
    {
        synchronized (observers) {
            for (Observer observer : observers) {
                observer.onCacheEntryAdded(key, value);
            }
        }
    }
    protected void onValueRemoved(KEY key)
    {
        synchronized (observers) {
            for (Observer observer : observers) {
                observer.onCacheEntryRemoved(key);
            }
        }
    }

    /**
     * Notifies observers even when the key was not present.
     */
    public void invalidate(KEY key)
    {
        synchronized (cacheMap)
        {
            cacheMap.remove(key);
        }
        onValueRemoved(key);
    }



    /**
     * An existing entry is replaced only by a later expiry. With an entry valid until 5000, a put
     * with 4000 or 5000 is ignored, and one with 6000 replaces it. A replacement is reported only
     * as an addition.
     */
    public void put(KEY key,VALUE value,long timeExpired)
    {
        synchronized (cacheMap)
        {
            Value<VALUE> currentValue = cacheMap.get(key);
            if (currentValue != null)
            {
                if (currentValue.validTill >= timeExpired)
                {
                    return; // don't overwrite existing entry.
                }
            }
            Value<VALUE> newValue = new Value<VALUE>();
            newValue.value = value;
            newValue.validTill = timeExpired;
            cacheMap.put(key,newValue);
            onValueAdded(key,value);
        }

    }

    public void scavengeEntries()
    {
        ArrayList<Object> removedKeys = null;
        // Keys are gathered first and removed after the loop, because removing from cacheMap while
        // iterating its entry set would throw ConcurrentModificationException.
        synchronized (cacheMap)
        {
            long now = OsDependencies.currentTimeMillis();
            for (Map.Entry<KEY,Value<VALUE>> e: cacheMap.entrySet()) {
                if (e.getValue().validTill < now)
                {
                    if (removedKeys == null)
                    {
                        removedKeys = new ArrayList<>();
                    }
                    removedKeys.add(e.getKey());
                }
            }
            if (removedKeys != null) {
                for (Object key : removedKeys) {
                    cacheMap.remove(key);
                }
            }
        }
        // Observers are told only after the map lock is released.
        if (removedKeys != null) {
            synchronized (this.observers)
            {
                for (Object k: removedKeys) {
                    onValueRemoved((KEY)k);
                }
            }
        }
    }

}
