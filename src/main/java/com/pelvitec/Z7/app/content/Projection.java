package com.pelvitec.Z7.app.content;

/**
 * The columns of a query named by the constants of an enum: getProjection() gives the column
 * names to query, index(column) the position of a column in it (-1 when it is not queried).
 */
public interface Projection<T extends Enum<T>> {
  String[] getProjection();

  int index(T column);
}
