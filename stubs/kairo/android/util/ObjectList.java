package kairo.android.util;

/**
 * Stands in for the engine's growable list: an ordered list whose backing array {@code items}
 * and length {@code size} are public, so callers read {@code items[0..size)} directly and may
 * swap entries in place. Removal by object and {@link #indexOf} compare by identity.
 */
public class ObjectList<E> {
    public Object[] items = new Object[8];
    public int size;

    public void add(E e) {
        insertAt(e, size);
    }

    public void insertAt(E e, int index) {
        if (size == items.length) {
            Object[] a = new Object[size * 2];
            System.arraycopy(items, 0, a, 0, size);
            items = a;
        }
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = e;
        size++;
    }

    public void remove(int index) {
        if (index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public void remove(Object o) {
        int i = indexOf(o);
        if (i >= 0)
            remove(i);
    }

    public int indexOf(Object o) {
        for (int i = 0; i < size; i++)
            if (items[i] == o)
                return i;
        return -1;
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @SuppressWarnings("unchecked")
    public E lastElement() {
        return (E) items[size - 1];
    }

    public void clear() {
        for (int i = 0; i < size; i++)
            items[i] = null;
        size = 0;
    }
}
