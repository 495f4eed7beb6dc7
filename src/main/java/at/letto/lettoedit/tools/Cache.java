/*
 * Keeps loaded entities in a map keyed by the token's school, then by id, each stamped with its
 * last use. load refreshes and returns a hit; on a miss it first trims the school's entries once
 * the total across schools reaches maxSize, then fetches through loadData and stores the result.
 * put inserts directly, and remove drops one id of the token's school.
 */
package at.letto.lettoedit.tools;

import at.letto.globalinterfaces.IdEntity;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.security.LettoToken;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cache<T extends IdEntity> {

    final int maxSize;
    protected MicroServiceConfiguration microServiceConfiguration;

    class DataWithDate {
        private Date lastUsed;
        private T data;
    }

    public class DateComparator implements Comparator<DataWithDate> {

        @Override
        public int compare(DataWithDate o1, DataWithDate o2) {
            // Orders entries by last use ascending, so sorting puts the oldest first.
            if (o1.lastUsed.before(o2.lastUsed)) return -1;
            if (o1.lastUsed.after(o2.lastUsed)) return 1;
            return 0;
        }
    }

    /**
     * Outer key is the school from the token, inner key the entity id.
     */
    public final ConcurrentHashMap<String, ConcurrentHashMap<Integer,DataWithDate>> cache = new ConcurrentHashMap<>(); // idSchule, id, data

    public Cache(int maxSize, MicroServiceConfiguration microServiceConfiguration) {
        this.maxSize=maxSize;
        this.microServiceConfiguration=microServiceConfiguration;
    }

    public int size() {
        int sum=0;
        for (Map<Integer,DataWithDate> x: cache.values()) sum += x.values().size();
        return sum;
    }
    public T load (int id, LettoToken token) {
        String schule=token.getSchool();
        // Creates the school's map before any get, so the later cache.get(schule) calls never see
        // null.
        cache.putIfAbsent(schule,new ConcurrentHashMap<>());
        DataWithDate hit = cache.get(schule).get(id);
        if (hit != null) {
            hit.lastUsed = new Date();
            return hit.data;
        }

        // The total size is checked, but only this school is trimmed: with maxSize 10 and 8
        // entries here, skip(5) picks the 6th-oldest date and the 5 older ones go; with 5 or fewer
        // here nothing is removed.
        if (size()>=maxSize) {
            // take the last-used date after maxSize/2 entries as cut-off and drop all older entries of this school
            cache.get(schule).values()
                    .stream().sorted(new DateComparator())
                    .skip(maxSize/2)
                    .findFirst()
                    .map(d -> d.lastUsed)
                    .ifPresent(date -> cache.get(schule).values()
                            .removeIf(s -> s.lastUsed.before(date))
                    );
        }

        // Called outside the try, so a failing load propagates and nothing is cached; a null
        // result is still stored and returned.
        T daten = loadData(id,token);
        try {
            DataWithDate s = new DataWithDate();
            s.lastUsed = new Date();
            s.data = daten;
            cache.get(schule).put(id, s);
            return daten;
        } catch (Exception ex) {}
        return null;
    }

    public abstract T loadData(int id,LettoToken token);

    public void remove(int id,LettoToken token) {
        String idSchule=token.getSchool();
        ConcurrentHashMap<Integer,DataWithDate> x = cache.get(idSchule);
        if (x==null) return;
        if (x.containsKey(id)) {
            x.remove(id);
        }
    }
    public void put(T data,LettoToken token) {
        String schule=token.getSchool();
        cache.putIfAbsent(schule,new ConcurrentHashMap<>());
        try {
            DataWithDate s = new DataWithDate();
            s.lastUsed = new Date();
            s.data = data;
            // A null data makes getId throw, which is swallowed, leaving the cache unchanged.
            cache.get(schule).put(data.getId(), s);
        } catch (Exception ex) {}
    }
}
