package com.pelvitec.Z7.app.content;

/**
 * Makes the Projection of all constants of an enum, in declaration order; a constant's toString()
 * is its column name.
 */
public final class ProjectionFactory {
  private ProjectionFactory() {
  }

  public static <T extends Enum<T>> Projection<T> create(Class<T> columns) {
    final T[] constants = columns.getEnumConstants();
    final String[] names = new String[constants.length];
    for (int i = 0; i < constants.length; i++) {
      names[i] = constants[i].toString();
    }
    return new Projection<T>() {
      public String[] getProjection() {
        return names.clone();
      }

      public int index(T column) {
        return column == null ? -1 : column.ordinal();
      }
    };
  }
}
