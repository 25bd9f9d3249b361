/*
 * Contract for a typed table store over entities of type T: existence, row count, select, insert,
 * delete, update and update-or-insert. Rows can be picked in three ways: a raw where clause with
 * arguments, a Condition, or a sample entity of type T. Each select form has six overloads that
 * add limit, offset, ordering and distinct. Delete, update and updateOrInsert also accept all
 * three forms.
 */
package com.dravetra.onlite;

import java.util.List;

public interface ILite<T> {
    boolean exists() ;
    /**
     * The no-argument delete returns a boolean, while the filtered deletes return an int.
     */
    boolean delete();
    int count();
    List<T> select();
    /**
     * Takes the same clause-and-arguments pair that a Condition returns from whereClause and
     * whereArgs.
     */
    List<T> select(String whereClause, String[] whereArgs) ;
    List<T> select(String whereClause, String[] whereArgs, Integer limit);
    List<T> select(String whereClause, String[] whereArgs, Integer limit, Integer offset);
    List<T> select(String whereClause, String[] whereArgs, String orderBy, Boolean distinct);
    List<T> select(String whereClause, String[] whereArgs, Integer limit, String orderBy, Boolean distinct);
    List<T> select(String whereClause, String[] whereArgs, Integer limit, Integer offset, String orderBy, Boolean distinct);
    List<T> select(Condition condition);
    List<T> select(Condition condition, Integer limit);
    List<T> select(Condition condition, Integer limit, Integer offset);
    List<T> select(Condition condition, String orderBy, Boolean distinct);
    List<T> select(Condition condition, Integer limit, String orderBy, Boolean distinct);
    List<T> select(Condition condition, Integer limit, Integer offset, String orderBy, Boolean distinct);
    List<T> select(T  searchBean);
    List<T> select(T  searchBean, Integer limit);
    List<T> select(T  searchBean, Integer limit, Integer offset);
    List<T> select(T  searchBean, String orderBy, Boolean distinct);
    List<T> select(T  searchBean, Integer limit, String orderBy, Boolean distinct);
    List<T> select(T  searchBean, Integer limit, Integer offset, String orderBy, Boolean distinct);
    long insert(T entity);
    long insert(List<T> entityList);
    int delete(T condition);
    int delete(String whereClause, String[] whereArgs);
    int delete(Condition condition);
    int update(T update,String whereClause, String[] whereArgs);
    int update(T update,Condition condition);
    int update(T update,T condition);
    int updateOrInsert(T update,String whereClause, String[] whereArgs);
    int updateOrInsert(T update,Condition condition);
    int updateOrInsert(T update,T condition);
}
