package com.talvato.android.quinoa.lib.components;

/**
 * What an event belongs to: general SDK activity or a visit. The id is written as
 * "parent_event_type".
 */
public enum ParentEventTypes {
    GENERAL(1),
    VISIT(2);

    public final int id;

    ParentEventTypes(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
