package io.realm;

// Stand-in for Realm's RealmObject: the served Realm needs its native core. Models are plain beans.
public abstract class RealmObject {
    public final void deleteFromRealm() {
        // This needs no transaction here, unlike Realm.
        Realm.remove(this);
    }
}
