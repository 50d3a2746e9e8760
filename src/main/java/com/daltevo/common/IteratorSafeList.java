/*
 * A List wrapper that lets callers remove elements while they iterate. lockIterator and
 * unlockIterator bracket an iteration and keep a nesting count. While that count is nonzero,
 * removals are queued in deadObjects instead of touching storage, and the unlock that brings the
 * count back to zero removes them all in one pass. Adds, set, retainAll and clear throw while the
 * count is nonzero. Every method synchronizes on storage, but the iterators and subList views it
 * hands out are not guarded by that lock once returned.
 */
package com.daltevo.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class IteratorSafeList<T> implements List<T> {
    /**
     * Holds the elements and also serves as the monitor every method locks on.
     */
    private List<T> storage = new ArrayList<>();
    /**
     * Nesting depth of active iterations. Each lockIterator must be matched by one unlockIterator.
     */
    int iteratorCount;
    /**
     * Removals waiting for the last unlockIterator; it is public, so outside code can read or
     * change it directly.
     */
    public ArrayList<T> deadObjects = new ArrayList<>();

    private void checkIteratorCount() {
        if (this.iteratorCount != 0) {
            throw new RuntimeException("Trying to add while iterating");
        }
    }

    @Override
    public boolean add(T o) {
        synchronized (storage) {
            checkIteratorCount();
            return storage.add(o);
        }
    }

    @Override
    public void add(int index, T element) {
        synchronized (storage) {
            checkIteratorCount();
            storage.add(index, element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        synchronized (storage) {
            checkIteratorCount();
            return storage.addAll(c);
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        synchronized (storage) {
            checkIteratorCount();
            return storage.addAll(index, c);
        }
    }

    @Override
    public void clear() {
        synchronized (storage) {
            checkIteratorCount();
            storage.clear();
        }
    }

    @Override
    public boolean contains(Object o) {
        synchronized (storage) {
            return storage.contains(o);
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        synchronized (storage) {
            return storage.containsAll(c);
        }
    }

    @Override
    public T get(int index) {
        synchronized (storage) {
            return storage.get(index);
        }
    }

    @Override
    public int indexOf(Object o) {
        synchronized (storage) {
            return storage.indexOf(o);
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (storage) {
            return storage.isEmpty();
        }
    }

    @Override
    public Iterator<T> iterator() {
        synchronized (storage) {
            // Handing out an iterator does not raise the count; callers must bracket the loop with
            // lockIterator and unlockIterator themselves.
            return storage.iterator();
        }
    }

    @Override
    public int lastIndexOf(Object o) {
        synchronized (storage) {
            return storage.lastIndexOf(o);
        }
    }

    @Override
    public ListIterator<T> listIterator() {
        synchronized (storage) {
            return storage.listIterator();
        }
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        synchronized (storage) {
            return storage.listIterator(index);
        }
    }

    @Override
    public T remove(int index) {
        synchronized (storage) {
            if (this.iteratorCount == 0) {
                return storage.remove(index);
            } else {
                // While locked, the element stays in storage, so indexes keep pointing at the same
                // elements for the rest of the iteration. The returned value is the element queued
                // for removal.
                T result = storage.get(index);
                deadObjects.add(result);
                return result;
            }
        }
    }

    @Override
    public boolean remove(Object o) {
        synchronized (storage) {
            if (this.iteratorCount == 0) {
                return storage.remove(o);
            } else {
                int indexOf = storage.indexOf(o);
                // Queues the object only if it is currently present, and reports true even though
                // the removal is deferred.
                if (indexOf != -1) {
                    deadObjects.add((T) o);
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        synchronized (storage) {
            if (this.iteratorCount == 0) {
                return storage.removeAll(c);
            } else {
                // While locked, every element of c is queued without checking that it is present,
                // and true is always returned.
                deadObjects.addAll((Collection<? extends T>) c);
                return true;
            }
        }

    }

    @Override
    public boolean retainAll(Collection<?> c) {
        synchronized (storage) {
            // Unlike the remove methods, retainAll is not deferred and throws during an iteration.
            checkIteratorCount();
            return storage.retainAll(c);
        }
    }

    @Override
    public T set(int index, T element) {
        synchronized (storage) {
            checkIteratorCount();
            return storage.set(index, element);
        }
    }

    @Override
    public int size() {
        synchronized (storage) {
            return storage.size();
        }
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        synchronized (storage) {
            return storage.subList(fromIndex, toIndex);
        }
    }

    @Override
    public Object[] toArray() {
        synchronized (storage) {
            return storage.toArray();
        }
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        synchronized (storage) {
            return storage.toArray(array);
        }
    }

    /**
     * Call before iterating. Because the count nests, an inner lock and unlock pair does not flush
     * the removals the outer loop queued.
     */
    public void lockIterator() {
        synchronized (storage) {
            this.iteratorCount++;
        }
    }

    /**
     * Same deferral as remove(Object), but with no presence check and no result.
     */
    public void markObjectAsDead(T object) {
        synchronized (storage) {
            if (this.iteratorCount == 0) {
                storage.remove(object);
            } else {
                deadObjects.add(object);
            }
        }
    }

    public void unlockIterator() {
        synchronized (storage) {
            this.iteratorCount--;
            if (this.iteratorCount == 0 && deadObjects.size() != 0) {
                // removeAll drops every element equal to any queued object: if storage holds A
                // twice and A was queued once, both copies are removed.
                storage.removeAll(deadObjects);
                deadObjects.clear();
            }
        }
    }

}
