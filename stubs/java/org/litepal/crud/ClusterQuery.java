package org.litepal.crud;

import java.util.List;

/**
 * Stand-in for LitePal's pending query: keeps DataSupport.where's conditions for find.
 */
public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions);
    }
}
