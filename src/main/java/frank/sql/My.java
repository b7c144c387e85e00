/*
 * Provides an abstract SQL gateway whose subclasses implement the three-argument sql(statement,
 * values, receiver), and builds convenience selects, inserts, updates and deletes on top of it.
 * Each helper fills a values array in the order that the statement's '#' slots (table and column
 * names) and '?' slots (values) appear, then reads rows back from a receiver. Named instances are
 * shared through a static registry filled by setName and read by forName. ProcessReceiver turns
 * results into tagged arrays ("CN", "D", "ERR", "FIN"); mysql feeds it statements read from
 * process input, and fmt prints its output as tab-separated text.
 */
package frank.sql;

import frank.io.InputStreamF;
import frank.io.ObjectReceiverF;
import frank.sys.FFmt;
import frank.sys.FMisc;
import frank.sys.FSys;
import frank.sys.ObjectDescriptorF;
import frank.sys.ProcF;
import frank.sys.ProcessF;

import java.util.Hashtable;

public abstract class
  My
{
  static void        log(String s) { FSys.log.println(s); }
  static void        log(Exception e,Object s) { FSys.exception(e,s); }

  /**
   * Registry of named instances shared across all instances; it is only touched through the
   * synchronized forName and HT.
   */
  private static Hashtable HT = new Hashtable();
  private String         NAME = null;

  public static synchronized My     
    forName(String m)
  { 
    ObjectDescriptorF od = new ObjectDescriptorF(m);
    // When the descriptor's name is unregistered, O() is called and the table read again, so the
    // result is null unless that call registered an instance under the same key.
    if (HT.get(od.ON())==null) od.O(); 
    return (My)HT.get(od.ON());
  }
  private static synchronized void            
    HT(String n,My m)
  { HT.put(n,m);       }
  public String      getName()
  { return NAME;      }
  /**
   * Registration is by name, so a later instance given the same name replaces the earlier one.
   */
  public void        setName(String s)
  { NAME = s; HT(s,this); }
  public void        setTrace(boolean trace)
  {}

  public static class
    DefaultReceiver
      extends MyDefaultReceiver
      implements Receiver
  { public DefaultReceiver()
    { super(); }
    public DefaultReceiver(MyReceiver mr)
    { super(mr); }
  }

  public static class
    ProcessReceiver
      extends ProcessF
      implements  Receiver
  {
    /**
     * MY is set only by the (My, occ) constructor, and P only by the no-argument one.
     */
    private My    MY = null;
    private ProcF  P = null;

    public ProcessReceiver()
    { P = new ProcF();
    }
    public ProcessReceiver(Object[] occ) throws Exception
    { super(occ);
    }
    public ProcessReceiver(My my,Object[] occ) throws Exception
    { super(occ);
      MY = my;
      setInputReceiver(this,"command");
    }

    /**
     * Input is expected as Object[]{statement, values}; the FINI marker is ignored, and the
     * statement's return value becomes the process result.
     */
    public void
      command(Object o)
    { if (o==ObjectReceiverF.FINI)
        return;
      Object[] oo = (Object[])o;
      String sql = (String)oo[0];
      Object[] values = (Object[])oo[1];
      Object ret = MY.sql(sql,values,this);
      setProcessResult(ret);
    }
    /**
     * Output goes to P when the no-argument constructor made one, otherwise to the inherited out,
     * where failures are logged and not thrown.
     */
    private void _out(Object o)
    { if (P!=null)
        P.out_NE(o);
      else
      { try { out(o); } catch(Exception e) { My.log(e,this); }
      }
    }
    /**
     * The message layout is {"CN", names, types, reference_columns}; fmt relies on these
     * positions.
     */
    public void
      setColumnInfo(String[] names,int[] types,String[] reference_columns)
    { _out(new Object[] { "CN", names, types, reference_columns }); }
    public void
      setRow(Object[] values)
    { _out(new Object[] { "D", values} ); }
    public void
      setError()
    { _out(new Object[] { "ERR" } ); }
    public void
      setFinished()
    { _out(new Object[] { "FIN" } ); }

    public void
      receiveObject(Object o)
    { My.log("My-ProcessReceiver: unexpected o="+FFmt.echo(o)); }
  }

  /* sql                                                       */
  /******************************************************************/
  public abstract Object
    sql(String sql,Object[] Ox,Receiver rc);
  public final Object
    sql(String sql,Receiver rc)
  { return sql(sql,null,rc); }
  public final DefaultReceiver
    sql(String sql)
  { DefaultReceiver rc = new DefaultReceiver();
    sql(sql,null,rc);
    return rc;
  }
  public final DefaultReceiver
    sql(String sql,Object[] values)
  { DefaultReceiver rc = new DefaultReceiver();
    sql(sql,values,rc);
    return rc;
  }
  /**
   * Returns the first column of the first row, or null when no row came back.
   */
  public final Object
    select1(String sql,Object[] values)
  { DefaultReceiver rc =  sql(sql,values);
    if (rc.size()<1) return null;
    return rc.get(0,0);
  }

  /* insert/update/delete                                      */
  /******************************************************************/
  public final FMisc.Rec
    insert(String t,FMisc.Rec r,String key_name,String insdt_name)
  { String sql = "insert into # set #=now()";
    String[] ss = r.getNames();
    Object[] values = new Object[2*ss.length+4];
    values[0]=t;values[1]=insdt_name;
    if (insdt_name==null)
    { sql = "insert into # set #='0'";
      values[1]=key_name;
    }
    values[values.length-2]=values[0];
    values[values.length-1]=key_name;
    for(int i=0;i<ss.length;i++)
    { values[2+i*2]=ss[i];
      values[2+i*2+1]=r.get(ss[i]);
      sql+=",#=?";
    }
    sql+=";select * from # where #=last_insert_id()";
    DefaultReceiver rc = sql(sql,values);
    return rc.getRec(0);
  }
  public final Object
    insert(String t,String flag_prefix, int fid,String fid_name, Receiver rc)
  { String idx_n  = flag_prefix+"IDX";
    String insdt_n= flag_prefix+"INSDT";
    String mdnt_n = flag_prefix+"MDNT";
    Integer fid_o = new Integer(fid);
    // The lock covers the whole max()+1 step, so two inserts for the same fid cannot take the same
    // MDNT. For example, if rows with fid 5 already have MDNT 1 and 2, the new row gets 3; with no
    // such rows it gets 1.
    String sql = "lock tables # write,# as tr read;"
            +"insert into # (#,#,#) "
                + "select now(),?,ifnull(max(#),0)+1 from # as tr "
                + "where #=?;"
            + "select * from # where #=last_insert_id();"
            + "unlock tables";
    // The thirteen entries follow the placeholders in order: the table names and columns of lock
    // and insert, fid, the max() column, table and filter column, fid, then table and IDX for the
    // read-back.
    Object[] values = new Object[]
                      { t,t,t,insdt_n,fid_name,mdnt_n
                      , fid_o
                      , mdnt_n,t,fid_name
                      , fid_o
                      , t, idx_n
                      };
    return sql(sql,values,rc);
  }
  public final Object
    insert(String t,String pr,int fid,String fid_n, FMisc.Rec r, Receiver rc)
  { String idx_n  = pr+"IDX";
    String insdt_n= pr+"INSDT";
    String mdnt_n = pr+"MDNT";
    String val_n  = pr+"VAL";
    // r2 always starts with VAL=1. It then gains each prefixed field of r except IDX, INSDT, MDNT
    // and the fid column, so a VAL in r overwrites the 1.
    FMisc.Rec r2  = new FMisc.Rec();
    r2.s(val_n,1);
    boolean val_found = false;
    String[] ss = (r==null)? new String[] {}:r.getNames();
    for (int i=0;i<ss.length;i++)
    { String n = ss[i];
      if (n.equals(val_n)) val_found = true;
      if (n.startsWith(pr)
        && !n.equals(idx_n) && !n.equals(insdt_n) 
        && !n.equals(fid_n) && !n.equals(mdnt_n)
        )
      { r2.put(n,r.get(n)); }
    }
    Receiver rc2 = rc;
    // When extra fields must be written, the insert reads into a private receiver so the new IDX
    // can be taken from it, and only the follow-up update reports to the caller's receiver.
    if (r2.size()>1 || val_found)
    { rc2 = new DefaultReceiver();
    }
    Object ret = insert(t,pr,fid,fid_n,rc2);
    // A non-null result from the base insert is passed straight back and the update is skipped.
    if (ret!=null) return ret;
    if (r2.size()>1 || val_found)
    { DefaultReceiver dr2 = (DefaultReceiver)rc2;
      FMisc.Rec r3 = dr2.getRec(0);
      if (r3==null) return "insert failed.r="+r;
      ret = update(t,r2,idx_n,r3.get(idx_n),rc);
    }
    return ret;
  }
  public final Object
    update(String T,FMisc.Rec r,String kn,Object ko,Receiver rc)
  { String sql = "update # set ";
    String comma = "";
    String[] ss = r.getNames();
    // With one field a, values is [T, a, va, kn, ko, T, kn, ko], length 2*1+6=8. The tail serves
    // both the where clause and the read-back select.
    Object[] values = new Object[2*ss.length+6];
    values[0]=T;values[values.length-5]=kn;values[values.length-4]=ko;
    values[values.length-3]=T;values[values.length-2]=values[values.length-5];
    values[values.length-1]=values[values.length-4];
    for(int i=0;i<ss.length;i++)
    { values[1+i*2]=ss[i];
      values[1+i*2+1]=r.get(ss[i]);
      sql+=comma+"#=?"; comma=",";
    }
    sql+=" where #=?";
    sql+=";select * from # where #=?";
    return sql(sql,values,rc);
  }
  public final FMisc.Rec
    update(String T,FMisc.Rec r,String kn,Object ko)
  { DefaultReceiver rc = new DefaultReceiver();
    update(T,r,kn,ko,rc);
    return rc.getRec(0);
  }

  public final boolean
    delete(String t,String col_name,Object key_value)
  { String sql = "delete from # where #=?; ";
    sql+="select # from # where #=? limit 1";
    Object[] values = new Object[]{t,col_name,key_value
                                  ,col_name,t,col_name,key_value};
    DefaultReceiver rc  = sql(sql,values);
    return (rc.size()<1);
  }

  /* Main                                                      */
  /******************************************************************/
  public final void
    mySelect(String occ[],Object[] values) throws Exception
  { new ProcessReceiver(this,values);
  }
  /**
   * Takes the instance from the MY argument. Plain strings run without values, "quit" or end of
   * input stops the loop, and any other input is treated as {statement, values}. It returns the
   * last non-null statement result.
   */
  public static Object 
    mysql(String[] occ) throws Throwable
  { My my =  forName(FSys.Args.get(occ,1,"MY",null));
    ProcessReceiver pr = new ProcessReceiver();
    Object val = null;
    while (true)
    { Object o = ProcF.in();
      if (o==InputStreamF.EOF) break;
      if (o instanceof String)
      { if (o.equals("quit")) break;
        Object ret = my.sql((String)o,null,pr);
        if (ret!=null) val = ret;
      }
      else
      { Object[] oo = (Object[])o;
        Object ret = my.sql((String)oo[0],(Object[])oo[1],pr);
        if (ret!=null) val = ret;
      }
    }
    return val;
  }

  // fmt
  //////////////////////////////////////////
  public static void 
    fmt(String[] occ) throws Throwable
  { String fmt_name = FSys.Args.get(occ,1,"FMT","tab");
    boolean cn = FSys.Args.get(occ,1,"CN",true);
    if (fmt_name.equals("tab"))
    { while (true)
      { Object o = ProcF.in();
        if (o==InputStreamF.EOF) break;
        Object[] oo = (Object[])o;
        if (oo.length<2) continue;
        String msg_type = (String)oo[0];
        if ("CN".equals(msg_type))
        { if (oo[1]==null) continue;
          if (cn==false) continue;
          // The header is printed as types, then reference columns, then names.
          ProcF.out(FFmt.desplit(oo[2],"\t"));
          ProcF.out(FFmt.desplit(oo[3],"\t"));
          ProcF.out(FFmt.desplit(oo[1],"\t"));
          continue;
        }
        if ("D".equals(msg_type))
        { ProcF.out(FFmt.desplit(oo[1],"\t"));
          continue;
        }
        ProcF.out("My.fmt: unexpected data: ("+FFmt.echo(o)+")");
      }
    }
  }

  public interface
    Receiver
      extends MyReceiver
  {}
}
