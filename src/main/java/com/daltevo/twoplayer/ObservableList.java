/*
 * Wraps an ArrayList as a List that reports changes to java.util.Observable observers. Each
 * mutating method delegates to the backing list and then calls fireUpdate, which marks the object
 * changed and notifies at once unless updates are locked. lockUpdates and unlockUpdates keep a
 * nesting count, so a batch of edits between them produces one notification when the count returns
 * to zero. Edits made through iterator(), listIterator() or subList() reach the backing list
 * without firing any update.
 */
package com.daltevo.twoplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList<T> extends Observable implements List<T> {
	/**
	 * Backing storage that every List call delegates to.
	 */
	ArrayList<T> array;
	/**
	 * Nesting depth of lockUpdates calls; notification is held back while this is above zero.
	 */
	int updateLockCount;
	
	public ObservableList(){
		array=new ArrayList<T>();
	}
	
	
    @Override
    public boolean add(T object) {
        boolean result = array.add(object);
        fireUpdate();
        return result;
    }

    public void lockUpdates(){
    	updateLockCount++;
    }
    
    /**
     * Each call must pair with an earlier lockUpdates. notifyObservers reaches observers only if
     * setChanged ran since the last notification, so lock, lock, add, unlock notifies nothing, and
     * the second unlock notifies once.
     */
    public void unlockUpdates(){
    	updateLockCount--;
    	if (updateLockCount==0){
			
			notifyObservers();
			
		}
    }
    
    /**
     * setChanged runs even while locked, so the pending change is still there for unlockUpdates.
     */
    private void fireUpdate() {
		setChanged();
		if (updateLockCount==0){
			notifyObservers();
		}
	}

	@Override
    public void add(int location, T object) {
         array.add(location,object);
         fireUpdate();
    }


    /**
     * Fires even when nothing was added; removeAll, retainAll and clear behave the same way.
     */
    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean result = array.addAll(collection);
        fireUpdate();
        return result;
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        boolean result = array.addAll(location, collection);
        fireUpdate();
        return result;
   }

    @Override
    public void clear() {
        array.clear();
        fireUpdate();
    }

    @Override
    public boolean contains(Object object) {
        return array.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return array.containsAll(collection);
    }

    @Override
    public T get(int location) {
        return array.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return array.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return array.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return array.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return array.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return array.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return array.listIterator(location);
    }

    @Override
    public T remove(int location) {
        T result = array.remove(location);
        fireUpdate();
        return result;
    }

    /**
     * Unlike the other mutators, this fires only when an element was actually removed.
     */
    @Override
    public boolean remove(Object object) {
        boolean result = array.remove(object);
        if (result) {
            fireUpdate();
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = array.removeAll(collection);
        fireUpdate();
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean result = array.retainAll(collection);
        fireUpdate();
        return result;
    }

    @Override
    public T set(int location, T object) {
        T result = array.set(location, object);
        fireUpdate();
        return result;
    }

    @Override
    public int size() {
        return array.size();
    }

    @Override
    public List<T> subList(int start, int end) {
        return array.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return array.toArray();
    }

    @Override
    public <U> U[] toArray(U[] destination) {
        return array.toArray(destination);
    }

}
