package frank.sql;

import frank.io.ObjectReceiverF;

/**
 * Told of a query's result sets: the column info that starts each (nulls when the query
 * starts), its rows, and its end or error.
 */
public interface MyReceiver extends ObjectReceiverF {

  public void setColumnInfo(String[] names, int[] sqlTypes, String[] sqlTypeNames);

  public void setRow(Object[] row);

  public void setError();

  public void setFinished();
}
