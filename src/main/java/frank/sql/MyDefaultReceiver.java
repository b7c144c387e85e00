package frank.sql;

import frank.io.DefaultObjectReceiverF;
import frank.sys.FMisc;
import frank.sys.FSys;

import java.util.Vector;

/**
 * Keeps the rows of a query, each under the column names of its result set, and tells NEXT of
 * everything too.
 */
public class MyDefaultReceiver extends DefaultObjectReceiverF implements MyReceiver {
  private MyReceiver NEXT = null;
  private String[] CN = null;
  private Vector ROWCN = new Vector();
  private FMisc.RecListener RL = null;

  public MyDefaultReceiver() {
  }

  public MyDefaultReceiver(MyReceiver next) {
    NEXT = next;
  }

  public MyDefaultReceiver setRecListener(FMisc.RecListener l) {
    RL = l;
    return this;
  }

  public void setColumnInfo(String[] names, int[] sqlTypes, String[] sqlTypeNames) {
    CN = names;
    if (NEXT != null) NEXT.setColumnInfo(names, sqlTypes, sqlTypeNames);
  }

  public void setRow(Object[] row) {
    try {
      receiveObject(row);
      ROWCN.addElement(CN);
    } catch (Exception ex) {
      FSys.exception(ex, this);
    }
    if (RL != null) FMisc.recReceived(RL, getRec(size() - 1), size() - 1, null, this);
    if (NEXT != null) NEXT.setRow(row);
  }

  public void setError() {
    if (NEXT != null) NEXT.setError();
  }

  public void setFinished() {
    if (NEXT != null) NEXT.setFinished();
  }

  public Object get(int row, int col) {
    return ((Object[]) getVector().elementAt(row))[col];
  }

  /**
   * @return the row under its column names (null values left out), or null for a row that is not there
   */
  public FMisc.Rec getRec(int row) {
    if (row < 0 || row >= size()) return null;
    String[] cn = (String[]) ROWCN.elementAt(row);
    Object[] values = (Object[]) getVector().elementAt(row);
    FMisc.Rec rec = new FMisc.Rec();
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) rec.s(cn[i], values[i]);
    }
    return rec;
  }
}
