package io.realm;

import java.util.ArrayList;
import java.util.Collection;

// Stand-in for Realm's RealmResults: the served Realm needs its native core. A list of the matched rows.
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults(Collection<E> rows) {
        super(rows);
    }
}
