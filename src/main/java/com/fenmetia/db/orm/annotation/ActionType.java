/*
 * String constants naming database action kinds: delete, insert, update, query and query_insert.
 */
package com.fenmetia.db.orm.annotation;

public class ActionType {
    static final public String delete = "delete";
    static final public String insert = "insert";
    static final public String update = "update";
    static final public String query = "query";
    static final public String query_insert = "query_insert";
}
