// Stand-in for the shared tools' Listen: list helpers; elements are matched by id (IdEntity) or by a key getter.
package at.letto.tools;

import at.letto.globalinterfaces.IdEntity;

import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class Listen {

    /** first element whose key equals key, or null */
    public static <T, K> T get(List<T> list, K key, Function<T, K> getKey) {
        if (list == null) return null;
        return list.stream().filter(e -> Objects.equals(getKey.apply(e), key)).findFirst().orElse(null);
    }

    /** removes the elements whose key does not equal key */
    public static <T, K> void removeNotContaing(List<T> list, K key, Function<T, K> getKey) {
        list.removeIf(e -> !Objects.equals(getKey.apply(e), key));
    }

    /** a list without repeated elements: the first of equal elements is kept, with all=true none of them */
    public static <T> List<T> removeElementsNonUnique(List<T> list, boolean all) {
        List<T> ret = new Vector<>();
        for (T e : list) {
            if (ret.contains(e)) continue;
            if (all && list.stream().filter(x -> Objects.equals(x, e)).count() > 1) continue;
            ret.add(e);
        }
        return ret;
    }

    /**
     * Compares a new list with the old one by id: new elements without a partner are added, old ones
     * without a partner deleted, and new elements for which changed(new, old) holds are changed.
     */
    public static <T extends IdEntity> ChangeLists<T> detectChanges(List<T> neu, List<T> alt, BiPredicate<T, T> changed) {
        ChangeLists<T> ret = new ChangeLists<>();
        for (T n : neu) {
            T a = n.getId() > 0 ? find(alt, n.getId()) : null;
            if (a == null) ret.getAdd().add(n);
            else if (changed.test(n, a)) ret.getChange().add(n);
        }
        for (T a : alt) {
            if (find(neu, a.getId()) == null) ret.getDel().add(a);
        }
        return ret;
    }

    /** replaces the elements of list by the changed elements with the same id */
    public static <T extends IdEntity> void change(List<T> list, List<T> changed) {
        for (T c : changed) {
            int i = indexOf(list, c.getId());
            if (i >= 0) list.set(i, c);
        }
    }

    /** removes the elements with the ids of the deleted elements */
    public static <T extends IdEntity> void remove(List<T> list, List<T> deleted) {
        for (T d : deleted) list.removeIf(e -> e.getId() == d.getId());
    }

    /** adds the element, or replaces the element with the same id */
    public static <T extends IdEntity> void add(List<T> list, T element) {
        int i = indexOf(list, element.getId());
        if (i >= 0) list.set(i, element);
        else list.add(element);
    }

    /** position of the element with this id, or -1 */
    public static <T extends IdEntity> int indexOf(List<T> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) return i;
        }
        return -1;
    }

    /** sets the order column of each element to its position */
    public static <T> void sortColumn(List<T> list, BiConsumer<T, Integer> setOrder) {
        for (int i = 0; i < list.size(); i++) setOrder.accept(list.get(i), i);
    }

    private static <T extends IdEntity> T find(List<T> list, int id) {
        int i = indexOf(list, id);
        return i >= 0 ? list.get(i) : null;
    }
}
