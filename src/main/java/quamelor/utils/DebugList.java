/*
 * Wraps another List and forwards every call to it. Writes and get are logged through Tracer: a
 * line before the call with its arguments, and for mutations a second line with the new size.
 * Reads such as size, contains and indexOf are forwarded without logging. The wrapper holds no
 * state of its own, so changes through it and through the wrapped list are the same changes.
 */
package quamelor.utils;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;

public class DebugList<T> implements List<T> {

    /**
     * Held by reference, not copied; the caller still owns it.
     */
    private final List<T> list;

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // Changes made through this iterator, listIterator or subList reach the list directly and
        // are not logged.
        return list.iterator();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(T1[] a) {
        return list.toArray(a);
    }

    @Override
    public boolean add(T t) {
        // depth(2) is set on each call before the first print; the second print runs without that
        // setup.
        Tracer.config().depth(2).print("item " + t);
        boolean result = list.add(t);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public boolean remove(Object o) {
        Tracer.config().depth(2).print("item " + o);
        boolean result = list.remove(o);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Dumper.dump formats the whole collection, so large inputs produce long log lines.
        Tracer.config().depth(2).print("items " + c.size() + " " + Dumper.dump(c));
        boolean result =  list.addAll(c);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        Tracer.config().depth(2).print("index " + index + " items " + c.size() + " " + Dumper.dump(c));
        boolean result = list.addAll(index, c);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        Tracer.config().depth(2).print("items " + c.size() + " " + Dumper.dump(c));
        boolean result = list.removeAll(c);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        Tracer.config().depth(2).print("items " + c.size() + " " + Dumper.dump(c));
        boolean result = list.retainAll(c);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public void clear() {
        // Prints with no message, so only what Tracer adds itself is logged before clearing.
        Tracer.config().depth(2).print();
        list.clear();
        Tracer.print("new size = " + list.size());
    }

    @Override
    public boolean equals(Object o) {
        // Compares the wrapped list with o, so a DebugList equals any list with the same elements.
        return list.equals(o);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public T get(int index) {
        // get is logged even though it does not change the list; the second size line is left out.
        Tracer.config().depth(2).print("index " + index);
        return list.get(index);
    }

    @Override
    public T set(int index, T element) {
        Tracer.config().depth(2).print("index " + index + " item " + element);
        T result = list.set(index, element);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public void add(int index, T element) {
        Tracer.config().depth(2).print("index " + index + " item " + element);
        list.add(index, element);
        Tracer.print("new size = " + list.size());
    }

    @Override
    public T remove(int index) {
        Tracer.config().depth(2).print("index " + index);
        T result = list.remove(index);
        Tracer.print("new size = " + list.size());
        return result;
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return list.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator(int index) {
        return list.listIterator(index);
    }

    @NonNull
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    /**
     * The list must not be null; the first forwarded call would otherwise throw.
     */
    public DebugList(List<T> list) {
        this.list = list;
    }

}
