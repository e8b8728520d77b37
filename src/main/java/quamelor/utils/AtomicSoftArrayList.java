package quamelor.utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copy-on-write list: each add replaces the inner list with a new copy
 */
public class AtomicSoftArrayList<E> {

    private AtomicReference<SoftArrayList<E>> list;

    public AtomicSoftArrayList() {
        this.list = new AtomicReference<SoftArrayList<E>>(new SoftArrayList<E>());
    }

    /**
     * replaces inner list with a copy containing the new object
     *
     * @param object object to add
     * @return always true
     */
    public boolean add(E object) {
        // add never changes the list already held, so lists returned earlier by getList() stay as
        // they were. Each add copies every element.
        SoftArrayList<E> oldList;
        SoftArrayList<E> newList;
        do {
            oldList = list.get();
            newList = new SoftArrayList<>();
            newList.addAll(oldList.getList());
            newList.add(object);
        } while (!list.compareAndSet(oldList, newList));
        return true;
    }

    public ArrayList<E> getList() {
        return list.get().getList();
    }
    
}
