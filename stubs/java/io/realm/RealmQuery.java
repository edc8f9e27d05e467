package io.realm;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

// Stand-in for Realm's RealmQuery: the served Realm needs its native core. Filters a copy of the rows.
public class RealmQuery<E extends RealmObject> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
                E row = it.next();
                Field field = row.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                if (!Objects.equals(value, field.get(row))) {
                    it.remove();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * The results are a fixed snapshot, unlike Realm's live results, which change after later
     * writes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }
}
