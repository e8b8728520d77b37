/*
 * Holds its elements only through soft references, so the garbage collector may reclaim them under
 * memory pressure. add and addAll wrap each item. getList builds a new strongly referenced list of
 * the items still alive and removes cleared references from the backing list as it goes.
 */
package quamelor.utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SoftArrayList<E> {

    ArrayList<SoftReference<E>> list;

    public SoftArrayList() {
        list = new ArrayList<>();
    }

    public boolean add(E object) {
        return list.add(new SoftReference<>(object));
    }

    public boolean addAll(ArrayList<E> addList) {
        for (E item : addList) {
            list.add(new  SoftReference<>(item));
        }
        return true;
    }

    public ArrayList<E> getList() {
        ArrayList<E> resultList = new ArrayList<>();
        for (Iterator<SoftReference<E>> iterator = list.iterator(); iterator.hasNext();) {
            E item = iterator.next().get();
            if (item == null) {
                // Pruning through the iterator keeps the backing list from growing with dead
                // references.
                iterator.remove();
            } else {
                resultList.add(item);
            }
        }
        return resultList;
    }
}
