/*
 * Wraps an Android SQLite database behind one lazily opened connection, and converts between
 * stored millisecond timestamps and displayed dates. The open helper builds six tables from SQL
 * scripts fetched through ServiceGPS.myFunctions.getAssets, and on a version change it drops and
 * rebuilds them. Query methods open the connection on demand and record any SQLite failure in the
 * static lastError. Except for the NA variants, they also report the failure through addAlert.
 * lastChanges and lastInsert then read SQLite's changes() and last_insert_rowid(), but only while
 * lastError is empty. csv2insert and csv2update walk a table's create script to turn an array of
 * field values into INSERT or UPDATE text, and the time helpers shift epoch milliseconds by the
 * zone offsets captured in setTimes.
 */
package ru.eltero.android;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Extends SQLiteOpenHelper so that getWritableDatabase, called from connect and connectNA, creates
 * or upgrades the schema before the first statement runs. Each instance holds its own connection
 * in db, while lastError and the time-zone fields are static and shared by all instances.
 */
public class SQLightHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_DIR              ="db";
    public static final String DATABASE_NAME             ="mydata.db";
    public static final String DATABASE_NAME_LOCALE      ="afriend_mydata.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
     * all six tables and recreates them empty. The constructor takes its version as a parameter,
     * so this constant only takes effect where callers pass it in.
     */
    public static final int    DATABASE_VERSION          =59;

    /**
     * Script names read through getAssets by onCreate and executed in the listed order inside one
     * transaction.
     */
    public static final String DATABASE_CREATE_USERS     ="sqlight_users_add.sql";
    public static final String DATABASE_CREATE_TRANS     ="sqlight_trans_add.sql";
    public static final String DATABASE_CREATE_MARKERS   ="sqlight_markers_add.sql";
    public static final String DATABASE_CREATE_CHATS     ="sqlight_chats_add.sql";
    public static final String DATABASE_CREATE_MESS      ="sqlight_mess_add.sql";
    public static final String DATABASE_CREATE_ROUTE     ="sqlight_route_add.sql";

    /**
     * Scripts run by onUpgrade before onCreate rebuilds the schema; they cover the same six tables
     * as the create scripts.
     */
    public static final String DATABASE_DROP_USERS       ="sqlight_users_del.sql";
    public static final String DATABASE_DROP_TRANS       ="sqlight_trans_del.sql";
    public static final String DATABASE_DROP_MARKERS     ="sqlight_markers_del.sql";
    public static final String DATABASE_DROP_CHATS       ="sqlight_chats_del.sql";
    public static final String DATABASE_DROP_MESS        ="sqlight_mess_del.sql";
    public static final String DATABASE_DROP_ROUTE       ="sqlight_route_del.sql";

    public static final String DATABASE_USERS            ="users";
    public static final String DATABASE_TRANS            ="trans";
    public static final String DATABASE_MARKERS          ="markers";
    public static final String DATABASE_MESS             ="mess";
    public static final String DATABASE_ROUTE             ="route";

    /**
     * Set to true each time onCreate builds the schema, including the rebuild after onUpgrade;
     * nothing in this class sets it back to false.
     */
    public static boolean firstLaunch=false;
    public int MESS_SEX_NA=0;
    public int MESS_SEX_MAN=1;
    public int MESS_SEX_WOMAN=2;

    /**
     * Zone state captured by setTimes and shared by every instance. timeOffset is the raw offset
     * in milliseconds and timeDST is the daylight saving amount in milliseconds. The conversions
     * below read these fields instead of asking the zone again, so a zone change is only seen
     * after setTimes runs again.
     */
    public static TimeZone tz;
    public static int timeOffset=0;
    public static int timeDST=0;
    /**
     * dateFormat follows the device's date setting, while dateFormat0 is the fixed year-month-day
     * pattern used only by long2String0. timeFormat gives seconds precision and timeFormat1 gives
     * minutes.
     */
    private DateFormat dateFormat0;
    private DateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat timeFormat1;

    /**
     * The one connection used by every query method of this instance. connect or connectNA opens
     * it lazily and reopens it whenever it is null or closed, for example after disconnect.
     */
    private SQLiteDatabase db=null;
    private static String lastError="";  //обработчик последней ошибки - только для чтения
    public boolean errorAlert=true;   //нужно ли запускать всплывающее окно при возникновении ошибки в базе
    Context myContext;


    /**
     * myContext must be assigned before setTimes runs, because setTimes reads the device date
     * format through it. Name, factory and version go straight to SQLiteOpenHelper.
     */
    public SQLightHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        myContext=context;
        setTimes();
    }

    /**
     * Runs the six create scripts in one transaction. If any execSQL throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every table created so
     * far. The failing script goes to addAlert, where its CREATE keyword selects the creation
     * message.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declared outside the try so the catch block can pass the script that failed to addAlert.
        String sql="";
        firstLaunch=true;
        db.beginTransaction();
        try {
            lastError="";
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_CREATE_USERS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_CREATE_TRANS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_CREATE_MARKERS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_CREATE_CHATS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_CREATE_MESS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_CREATE_ROUTE);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
            addAlert(sql, lastError);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ignores both version numbers: every upgrade drops the six tables in one transaction, and the
     * update toast is shown only after the last drop has run without throwing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql="";
        db.beginTransaction();
        try {
            lastError="";
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_DROP_USERS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_DROP_TRANS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_DROP_MARKERS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_DROP_CHATS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_DROP_MESS);
            db.execSQL(sql);
            sql=ServiceGPS.myFunctions.getAssets(DATABASE_DROP_ROUTE);
            db.execSQL(sql);
            db.setTransactionSuccessful();
            ServiceGPS.myFunctions.showToast(R.string.mess_dbupdate, -1);
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
            addAlert(sql, lastError);
        } finally {
            db.endTransaction();
        }
        // Called after endTransaction, so the create scripts run in a transaction block separate
        // from the drops, and they run whether or not the drops committed.
        onCreate(db);
    }

    /**
     * Executes one statement and reads SELECT changes() inside the same transaction, so the count
     * belongs to that statement. For example, an UPDATE touching three rows returns 3. Returns 0
     * when the connection is not open or SQLite throws, recording the message in lastError without
     * raising an alert.
     */
    public int queryChangesNA(String _sql) {
        int val=0;
        String sql=_sql;

        connectNA();
        db.beginTransaction();
        try {
            if (db!=null && db.isOpen()) {
                lastError="";
                db.execSQL(sql);
                Cursor cur=db.rawQuery("SELECT changes()", null);
                // The loop keeps the value from the last row; changes() yields a single row, so
                // this is its count.
                while (cur.moveToNext()) {
                    val=cur.getInt(0);
                }
                cur.close();
                db.setTransactionSuccessful();
            }
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
        } finally {
            db.endTransaction();
        }
        return val;
    }

    /**
     * Builds an INSERT for table TN by reading the table's create script at path line by line,
     * skipping the first line, and taking each column from FIRST_COLUMN through LAST_COLUMN in
     * order. val[k] supplies the k-th column in that range, so val must have at least that many
     * entries. Returns an empty string when FIRST_COLUMN is never found, and the column list and
     * values are closed with parentheses only once LAST_COLUMN is reached.
     */
    public String csv2insert(String[] val, String path, String TN, String FIRST_COLUMN, String LAST_COLUMN, int STATE) {
        String insert="";
        String col="";
        String out="";
        boolean go=false;
        // Tabs become spaces because str2word splits on spaces only; it then reads the column name
        // and the type as the first and second words of each line.
        String[] lines=ServiceGPS.myFunctions.getAssets(path).replaceAll("\t", " ").split("\n");
        int k=0;
        for(int i=1;i<lines.length;i++) {
            if(lines.length!=0) {
                // For a line such as name TEXT NOT NULL, with the name in backticks, word 1 is the
                // quoted name and word 2 is the type; the backticks are stripped before any
                // comparison.
                String str=str2word(lines[i],1);
                String typeColumn=str2word(lines[i],2);
                // The match is exact and case-sensitive on the name without backticks. Once go is
                // set, every later line is treated as a column until LAST_COLUMN.
                if(!go && str.replaceAll("`","").equals(FIRST_COLUMN)) go=true;
                if(go) {
                    if (insert.length()==0) {
                        insert="INSERT INTO "+TN+"(\r\n";
                        out="VALUES (\r\n";
                    }
                    if (col.length()>0) col=col+", ";
                    col=col+str.replaceAll("`","");
                    if (k>0) out=out+", ";
                    // TEXT and BLOB values go through sqlEscapeString, which wraps them in single
                    // quotes and doubles inner quotes, so it's becomes 'it''s'. An empty value
                    // becomes ''. This branch tests length without trim, so a value of only spaces
                    // is kept as quoted spaces.
                    if (typeColumn.equalsIgnoreCase("TEXT") || typeColumn.equalsIgnoreCase("BLOB")) {
                        if (val[k].length()>0) {
                            out=out+DatabaseUtils.sqlEscapeString(val[k]);
                        } else { out=out+"''"; }
                    } else {
                        // A column whose name starts with date in any case and whose type word is
                        // LONG is treated as a timestamp. An all-digit value is used as
                        // milliseconds, other text goes through ServiceGPS.mySQL.string2long, and
                        // a blank value takes ServiceGPS.mySQL.now2long. A date-named column typed
                        // TEXT never reaches this point, because the TEXT branch is checked first.
                        if (str.replaceAll("`","").length()>=4 && str.replaceAll("`","").substring(0,4).equalsIgnoreCase("date") && typeColumn.equalsIgnoreCase("LONG")) {
                            //Date
                            if (val[k].trim().length()>0) {
                                //не пустое - проверка на дату - она может быть в локальном формате из интерфейса
                                if (TextUtils.isDigitsOnly(val[k])) {
                                    //число в виде строки
                                    out=out+String.valueOf(Long.parseLong(val[k].trim()));
                                } else {
                                    //либо локально либо без мс
                                    out=out+String.valueOf(ServiceGPS.mySQL.string2long(val[k].trim()));
                                }
                            } else {
                                //пустое - подставим текущее
                                out=out+String.valueOf(ServiceGPS.mySQL.now2long());
                            }
                        } else if (str.replaceAll("`","").equalsIgnoreCase("state") && typeColumn.equalsIgnoreCase("INTEGER")) {
                            //State
                            out=out+String.valueOf(STATE);
                        } else {
                            // Other columns go through sqlValue. A blank value becomes 0 when its
                            // script line contains NOT NULL DEFAULT 0 immediately followed by a
                            // comma, otherwise NULL. That test only matches when the comma is on
                            // the same line.
                            if (val[k].trim().length()>0) {
                                //значит заполнено
                                out=out+sqlValue(val[k]);
                            } else {
                                //не заполнено - значит null
                                if (!(lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0)) {
                                    out=out+"NULL";
                                } else {
                                    out=out+"0";
                                }
                            }
                        }
                    }
                    // k advances only for columns inside the FIRST_COLUMN to LAST_COLUMN range, so
                    // val lines up with that range and not with the whole script. It also advances
                    // for the state column, which takes STATE instead of val[k], so val keeps a
                    // slot for it.
                    k++;
                }
                // Checked after the column has been added, so LAST_COLUMN itself is included.
                // Example: columns name TEXT, date_add LONG and cnt INTEGER with val {"abc", "",
                // "5"} give INSERT INTO users(name, date_add, cnt) VALUES ('abc', <now2long
                // value>, 5). CRLF breaks follow each opening parenthesis and the column list.
                if(go && str.replaceAll("`","").equals(LAST_COLUMN)) {
                    col=col+")\r\n";
                    out=out+")";
                    break;
                }
            }
        }
        return insert+col+out;
    }

    /**
     * Uses the same column walk as csv2insert, but writes name=value pairs after UPDATE TN SET.
     * The WHERE clause is appended only when LAST_COLUMN is reached, and an unknown FIRST_COLUMN
     * yields an empty string.
     */
    public String csv2update(String[] val, String path, String TN, String FIRST_COLUMN, String LAST_COLUMN, int STATE, int ID) {
        String update="";
        String out="";
        boolean go=false;
        String[] lines=ServiceGPS.myFunctions.getAssets(path).replaceAll("\t", " ").split("\n");
        int k=0;
        for(int i=1;i<lines.length;i++) {
            if(lines.length!=0) {
                String str=str2word(lines[i],1);
                String typeColumn=str2word(lines[i],2);
                if(!go && str.replaceAll("`","").equals(FIRST_COLUMN)) go=true;
                if(go) {
                    if (update.length()==0) update="UPDATE "+TN+" SET ";
                    // The separator depends on out being non-empty rather than on k; this behaves
                    // the same, since every column adds text.
                    if (out.length()>0) out=out+", ";
                    if (typeColumn.equalsIgnoreCase("TEXT") || typeColumn.equalsIgnoreCase("BLOB")) {
                        if (val[k].length()>0) {
                            out=out+str.replaceAll("`","")+"="+DatabaseUtils.sqlEscapeString(val[k]);
                        } else { out=out+str.replaceAll("`","")+"=''"; }
                    } else {
                        if (str.replaceAll("`","").length()>=4 && str.replaceAll("`","").substring(0,4).equalsIgnoreCase("date") && typeColumn.equalsIgnoreCase("LONG")) {
                            //Date
                            if (val[k].trim().length()>0) {
                                //не пустое - проверка на дату - она может быть в локальном формате из интерфейса
                                if (TextUtils.isDigitsOnly(val[k])) {
                                    //число в виде строки
                                    out=out+str.replaceAll("`","")+"="+String.valueOf(Long.parseLong(val[k].trim()));
                                } else {
                                    //либо локально либо без мс
                                    out=out+str.replaceAll("`","")+"="+String.valueOf(ServiceGPS.mySQL.string2long(val[k].trim()));
                                }
                            } else {
                                //пустое - подставим текущее
                                out=out+str.replaceAll("`","")+"="+String.valueOf(ServiceGPS.mySQL.now2long());
                            }
                        } else if (str.replaceAll("`","").equalsIgnoreCase("state") && typeColumn.equalsIgnoreCase("INTEGER")) {
                            //State
                            out=out+str.replaceAll("`","")+"="+String.valueOf(STATE);
                        } else {
                            // Example: a blank cnt column declared NOT NULL DEFAULT 0, yields
                            // cnt=0, while a value of 5 yields cnt=5 through sqlValue.
                            if (val[k].trim().length()>0) {
                                //значит заполнено
                                out=out+str.replaceAll("`","")+"="+sqlValue(val[k]);
                            } else {
                                //не заполнено - значит null
                                if (!(lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0)) {
                                    out=out+str.replaceAll("`","")+"=NULL";
                                } else {
                                    out=out+str.replaceAll("`","")+"=0";
                                }
                            }
                        }
                    }
                    k++;
                }
                if(go && str.replaceAll("`","").equals(LAST_COLUMN)) {
                    // ID is written as a decimal number after a CRLF break, so ID 7 gives WHERE
                    // _id=7.
                    out=out+"\r\nWHERE _id="+String.valueOf(ID);
                    break;
                }
            }
        }
        return update+out;
    }

    /**
     * Keeps numbers unquoted so they stay numeric in SQL. The trimmed text is returned when it
     * matches an optional sign, digits with an optional decimal part or a leading-dot fraction,
     * and an optional exponent: ' 42 ' gives 42, and -1.5e3 and .5 stay as they are. Any casing of
     * null gives the keyword NULL. Anything else, such as 12a, is quoted from the untrimmed input.
     */
    private static String sqlValue(String v) {
        String t=v.trim();
        if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return t;
        if (t.equalsIgnoreCase("NULL")) return "NULL";
        return DatabaseUtils.sqlEscapeString(v);
    }

    /**
     * Replaces SQLite's message with a resource string chosen from the statement's keyword and
     * posts it through ServiceGPS.myOperations.setAlert. Nothing happens when errorAlert is false,
     * the SQL is null, or either argument is empty.
     */
    public void addAlert(String _sql, String _error) {
        if (errorAlert) {
            String sql=_sql;
            String error=_error;
            if ((error.length()>0) && (sql!=null && sql.length()>0)) {
                // Padding with spaces and flattening tabs and newlines lets the search for the
                // word INSERT with a space on each side match at the very start or before a line
                // break. \r is removed rather than replaced, so a CRLF becomes a single space.
                sql=" "+sql.toUpperCase()+" ";
                sql=sql.replaceAll("\t", " ");
                sql=sql.replaceAll("\n", " ");
                sql=sql.replaceAll("\r", "");
                int iall;
                // The checks run in a fixed order: INSERT or UPDATE anywhere selects the write
                // message before CREATE, DROP and CONNECT are tried. Everything else, including
                // SELECT changes(), BEGIN TRANSACTION and COMMIT, gets the read message, so an
                // INSERT ... SELECT counts as a write.
                iall=sql.indexOf(" INSERT ");
                if (iall<0) iall=sql.indexOf(" UPDATE ");
                if (iall>=0) error=myContext.getResources().getString(R.string.error_dbwrite);
                else if (sql.indexOf(" CREATE ")>=0) error=myContext.getResources().getString(R.string.error_dbcreate);
                else if (sql.indexOf(" DROP ")>=0) error=myContext.getResources().getString(R.string.error_dbupdate);
                else if (sql.indexOf(" CONNECT ")>=0) error=myContext.getResources().getString(R.string.error_dbconnect);
                else error=myContext.getResources().getString(R.string.error_dbread);
                ServiceGPS.myOperations.setAlert(MyAlert.ALERT_ERROR, error, myContext.getResources().getString(R.string.tip_reload), MyAlert.ALERT_TIP_MESSAGE);
            }
        }
    }

    /**
     * Returns the message of the latest SQLite failure recorded by any instance. It is empty once
     * a later statement or connection attempt has cleared it.
     */
    public String lastError() {
        return lastError;
    }

    /**
     * Reads changes() for the latest statement on this connection, but only while lastError is
     * empty; after a failure it returns 0 without querying. Call it right after the statement it
     * measures, because any INSERT, UPDATE or DELETE run in between replaces the count.
     */
    public int lastChanges() {
        int val=0;
        if (!(lastError.length()>0)) {
            connect();
            if (db!=null && db.isOpen()) {
                try {
                    Cursor cur=db.rawQuery("SELECT changes()", null);
                    while (cur.moveToNext()) {
                        val=cur.getInt(0);
                    }
                    cur.close();
                } catch (SQLiteException e) {
                    lastError=e.getLocalizedMessage();
                    addAlert("SELECT changes()", lastError);
                }
            }
        }
        return val;
    }

    /**
     * Same as lastChanges, but connects through connectNA and records failures without calling
     * addAlert.
     */
    public int lastChangesNA() {
        int val=0;
        if (!(lastError.length()>0)) {
            connectNA();
            if (db!=null && db.isOpen()) {
                try {
                    Cursor cur=db.rawQuery("SELECT changes()", null);
                    while (cur.moveToNext()) {
                        val=cur.getInt(0);
                    }
                    cur.close();
                } catch (SQLiteException e) {
                    lastError=e.getLocalizedMessage();
                }
            }
        }
        return val;
    }

    /**
     * Returns last_insert_rowid() for this connection, the rowid of its latest successful INSERT.
     * Returns 0 when lastError is set, the connection is not open or the query fails.
     */
    public int lastInsert() {
        int val=0;
        if (!(lastError.length()>0)) {
            connect();
            if (db!=null && db.isOpen()) {
                try {
                    Cursor cur=db.rawQuery("SELECT last_insert_rowid()", null);
                    while (cur.moveToNext()) {
                        val=cur.getInt(0);
                    }
                    cur.close();
                } catch (SQLiteException e) {
                    lastError=e.getLocalizedMessage();
                    addAlert("SELECT last_insert_rowid()", lastError);
                }
            }
        }
        return val;
    }

    /**
     * Same as lastInsert, without addAlert.
     */
    public int lastInsertNA() {
        int val=0;
        if (!(lastError.length()>0)) {
            connectNA();
            if (db!=null && db.isOpen()) {
                try {
                    Cursor cur=db.rawQuery("SELECT last_insert_rowid()", null);
                    while (cur.moveToNext()) {
                        val=cur.getInt(0);
                    }
                    cur.close();
                } catch (SQLiteException e) {
                    lastError=e.getLocalizedMessage();
                }
            }
        }
        return val;
    }

    /**
     * Executes one statement with no explicit transaction and returns true only when execSQL
     * completes. lastError is cleared first, so a following lastChanges or lastInsert sees this
     * statement's outcome.
     */
    public boolean query(String _sql) {
        boolean ret=false;
        String sql=_sql;

        connect();
        if (db!=null && db.isOpen()) {
            try {
                lastError="";
                db.execSQL(sql);
                ret=true;
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert(sql, lastError);
            }
        }
        return ret;
    }

    /**
     * Wraps the statement in its own transaction. On an exception the transaction is never marked
     * successful, so endTransaction rolls it back. Between beginTransaction and endTransaction,
     * this transaction nests inside the caller's.
     */
    public boolean queryTransaction(String _sql) {
        boolean ret=false;
        String sql=_sql;

        connect();
        if (db!=null && db.isOpen()) {
            db.beginTransaction();
            try {
                lastError="";
                db.execSQL(sql);
                db.setTransactionSuccessful();
                ret=true;
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert(sql, lastError);
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Runs the statement and reads last_insert_rowid() inside one transaction, so the id is read
     * on the same connection right after this insert. Returns 0 on failure or when the connection
     * is not open.
     */
    public int queryLastInsert(String _sql) {
        int val=0;
        String sql=_sql;

        connect();
        if (db!=null && db.isOpen()) {
            db.beginTransaction();
            try {
                lastError="";
                db.execSQL(sql);
                Cursor cur=db.rawQuery("SELECT last_insert_rowid()", null);
                while (cur.moveToNext()) {
                    val=cur.getInt(0);
                }
                cur.close();
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert(sql, lastError);
            } finally {
                db.endTransaction();
            }
        }
        return val;
    }

    /**
     * Same as query, but through connectNA and without addAlert, so failures show up only through
     * lastError.
     */
    public boolean queryNA(String _sql) {
        boolean ret=false;
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            try {
                lastError="";
                db.execSQL(sql);
                ret=true;
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
            }
        }
        return ret;
    }

    /**
     * Same as queryTransaction, without addAlert.
     */
    public boolean queryTransactionNA(String _sql) {
        boolean ret=false;
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            db.beginTransaction();
            try {
                lastError="";
                db.execSQL(sql);
                ret=true;
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Same as queryLastInsert, without addAlert.
     */
    public int queryLastInsertNA(String _sql) {
        int val=0;
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            db.beginTransaction();
            try {
                lastError="";
                db.execSQL(sql);
                Cursor cur=db.rawQuery("SELECT last_insert_rowid()", null);
                while (cur.moveToNext()) {
                    val=cur.getInt(0);
                }
                cur.close();
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
            } finally {
                db.endTransaction();
            }
        }
        return val;
    }


    /**
     * Returns the open cursor of a raw query, which the caller must close, or null when the
     * connection cannot be opened or SQLite throws. lastError is not cleared here, so a successful
     * read leaves any earlier message in place.
     */
    public Cursor getQuery(String _sql) {
        String sql=_sql;

        connect();
        if (db!=null && db.isOpen()) {
            try {
                Cursor cur=db.rawQuery(sql, null);
                return cur;
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert(sql, lastError);
            }
        }
        return null;
    }

    /**
     * Same as getQuery, without addAlert.
     */
    public Cursor getQueryNA(String _sql) {
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            try {
                Cursor cur=db.rawQuery(sql, null);
                return cur;
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
            }
        }
        return null;
    }

    /**
     * Returns column 0 of the last row the query yields; SELECT count(*) FROM users yields one
     * row, so the result is the count. Returns 0 when there are no rows, the connection is closed
     * or SQLite throws.
     */
    public int getInt(String _sql) {
        Cursor col= null;
        int val=0;
        String sql=_sql;

        connect();
        if (db!=null && db.isOpen()) {
            try {
                col = db.rawQuery(sql, null);
                while (col.moveToNext()) {
                    val=col.getInt(0);
                }
                col.close();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert(sql, lastError);
                // Closes the cursor before returning 0; col stays null when rawQuery itself threw.
                if (col!=null) col.close();
                return 0;
            }
        }
        return val;
    }

    public int getIntNA(String _sql) {
        Cursor col= null;
        int val=0;
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            try {
                col = db.rawQuery(sql, null);
                while (col.moveToNext()) {
                    val=col.getInt(0);
                }
                col.close();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                if (col!=null) col.close();
                return 0;
            }
        }
        return val;
    }

    /**
     * Same as getIntNA, but reads a long, so values beyond the int range, such as millisecond
     * timestamps from now2long, come back whole.
     */
    public long getLongNA(String _sql) {
        Cursor col= null;
        long val=0;
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            try {
                col = db.rawQuery(sql, null);
                while (col.moveToNext()) {
                    val=col.getLong(0);
                }
                col.close();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                if (col!=null) col.close();
                return 0;
            }
        }
        return val;
    }

    /**
     * Returns column 0 of the last row as text, or an empty string when there are no rows or the
     * query fails. A SQL NULL in that column comes back as null, not as an empty string.
     */
    public String getString(String _sql) {
        Cursor col= null;
        String val="";
        String sql=_sql;

        connect();
        if (db!=null && db.isOpen()) {
            try {
                col = db.rawQuery(sql, null);
                while (col.moveToNext()) {
                    val=col.getString(0);
                }
                col.close();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert(sql, lastError);
                if (col!=null) col.close();
                return "";
            }
        }
        return val;
    }

    public String getStringNA(String _sql) {
        Cursor col= null;
        String val="";
        String sql=_sql;

        connectNA();
        if (db!=null && db.isOpen()) {
            try {
                col = db.rawQuery(sql, null);
                while (col.moveToNext()) {
                    val=col.getString(0);
                }
                col.close();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                if (col!=null) col.close();
                return "";
            }
        }
        return val;
    }

    /**
     * Starts a transaction managed by the caller. The caller follows with setTransaction when all
     * work succeeded and always with endTransaction, which commits only if setTransaction ran and
     * otherwise rolls back.
     */
    public void beginTransaction() {
        connect();
        if (db!=null && db.isOpen()) {
            try {
                db.beginTransaction();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert("BEGIN TRANSACTION", lastError);
            }
        }
    }

    public void beginTransactionNA() {
        connectNA();
        if (db!=null && db.isOpen()) {
            try {
                db.beginTransaction();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
            }
        }
    }

    /**
     * Uses db without connecting, so it must follow beginTransaction on this same instance while
     * the connection is open.
     */
    public void setTransaction() {
        try {
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
            addAlert("SET TRANSACTION", lastError);
        }
    }

    public void setTransactionNA() {
        try {
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
        }
    }

    /**
     * Also uses db without connecting. Failures are reported as COMMIT, which addAlert classifies
     * under the read message.
     */
    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
            addAlert("COMMIT", lastError);
        }
    }

    public void endTransactionNA() {
        try {
            db.endTransaction();
        } catch (SQLiteException e) {
            lastError=e.getLocalizedMessage();
        }
    }

    /**
     * Captures the device date format, the fixed patterns and the default zone's offsets.
     * getRawOffset excludes DST, which is why each conversion adds or subtracts timeDST
     * separately. For example, a zone at UTC+3 without DST gives timeOffset 10800000 and timeDST
     * 0.
     */
    public void setTimes() {
        dateFormat=android.text.format.DateFormat.getDateFormat(myContext);
        dateFormat0=new SimpleDateFormat("yyyy-MM-dd");
        timeFormat=new SimpleDateFormat("HH:mm:ss");
        timeFormat1=new SimpleDateFormat("HH:mm");
        tz=TimeZone.getDefault();
        timeOffset=tz.getRawOffset();
        timeDST=tz.getDSTSavings();
    }

    /**
     * Opens only when db is null or closed, so repeated calls are cheap; getWritableDatabase may
     * run onCreate or onUpgrade at this point. lastError is cleared before the attempt. setTimes
     * runs after it even if opening failed, refreshing the zone data on each reopen.
     */
    private void connect() {
        if (db==null || !db.isOpen()) {
            try {
                lastError="";
                db=getWritableDatabase();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
                addAlert("CONNECT", lastError);
            }
            setTimes();
        }
    }

    /**
     * Same as connect, without addAlert.
     */
    private void connectNA() {
        if (db==null || !db.isOpen()) {
            try {
                lastError="";
                db=getWritableDatabase();
            } catch (SQLiteException e) {
                lastError=e.getLocalizedMessage();
            }
            setTimes();
        }
    }

    /**
     * Closes the connection and ignores close errors. db keeps the closed object, and the next
     * connect or connectNA reopens it because isOpen is then false.
     */
    public void disconnect() {
        if (db!=null && db.isOpen()) {
            try {
                db.close();
            } catch (SQLiteException e) {
            }
        }
    }

    /**
     * Subtracts the raw offset, then also the DST saving when the already shifted instant lies in
     * daylight time. With timeOffset 10800000 and no DST, 1000000000000 becomes 999989200000.
     */
    public long zone2GMT(long date) {
        long date0=date-timeOffset;
        Date date1;
        date1=new Date(date0);
        if (tz.inDaylightTime(date1)) {
            date0=date0-timeDST;
        }
        return date0;
    }

    /**
     * Shifts the current time the way zone2GMT shifts a value, except that DST is decided from the
     * unshifted current instant. The arithmetic is identical to now2long.
     */
    public long longGMT() {
        Long date;
        Date date1;
        date1=new Date();
        date=date1.getTime()-timeOffset;
        if (tz.inDaylightTime(date1)) {
            date=date-timeDST;
        }
        return date;
    }

    /**
     * Adds added milliseconds after the shift, so longGMT(60000L) is one minute later than
     * longGMT(). A null argument throws when it is unboxed.
     */
    public long longGMT(Long added) {
        Long date;
        Date date1;
        date1=new Date();
        date=date1.getTime()-timeOffset;
        if (tz.inDaylightTime(date1)) {
            date=date-timeDST;
        }
        date=date+added;
        return date;
    }

    /**
     * Reverses the shift by adding the raw offset. The DST saving is added when the current
     * moment, not the given value, is in daylight time.
     */
    public long GMTlong(long date) {
        long date1=date;
        Date date2=new Date();
        date1=date1+timeOffset;
        if (tz.inDaylightTime(date2)) {
            date1=date1+timeDST;
        }
        return date1;
    }

    /**
     * Same arithmetic as longGMT(). csv2insert and csv2update call now2long on ServiceGPS.mySQL to
     * fill blank date columns.
     */
    public long now2long() {
        Long date;
        Date date1;
        date1=new Date();
        date=date1.getTime()-timeOffset;
        if (tz.inDaylightTime(date1)) {
            date=date-timeDST;
        }
        return date;
    }

    /**
     * Shifts a given Date the way now2long shifts the current time, with DST decided from that
     * Date.
     */
    public long date2long(Date _date) {
        Date date1=_date;
        Long date;
        date=date1.getTime()-timeOffset;
        if (tz.inDaylightTime(date1)) {
            date=date-timeDST;
        }
        return date;
    }

    /**
     * Turns dots, spaces and colons into dashes and splits the result into at most six parts:
     * year, month, day, hour, minute and second. It builds a Date in the default zone and returns
     * its epoch milliseconds with no offset shift. Fewer than six parts or any non-numeric part
     * throws inside the try and yields 0. Seconds with a fraction count as non-numeric, because
     * the split limit leaves the fraction joined to the sixth part.
     */
    public long string2long(String s) {
        String[] date;
        try {
            date=s.replaceAll("\\.","-").replaceAll(" ","-").replaceAll(":","-").split("-",6);
            // The Date constructor takes years counted from 1900 and zero-based months, hence the
            // -1900 and the -1.
            return new Date(Integer.parseInt(date[0])-1900, Integer.parseInt(date[1])-1, Integer.parseInt(date[2]), Integer.parseInt(date[3]), Integer.parseInt(date[4]), Integer.parseInt(date[5])).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses like string2long, then adds the raw offset and, when that Date is in daylight time,
     * the DST saving; this is the same direction of shift as GMTlong.
     */
    public long string2long2(String s) {
        long date1;
        String[] date;
        try {
            date=s.replaceAll("\\.","-").replaceAll(" ","-").replaceAll(":","-").split("-",6);
            Date date0=new Date(Integer.parseInt(date[0])-1900, Integer.parseInt(date[1])-1, Integer.parseInt(date[2]), Integer.parseInt(date[3]), Integer.parseInt(date[4]), Integer.parseInt(date[5]));
            date1=date0.getTime();
            date1=date1+timeOffset;
            if (tz.inDaylightTime(date0)) date1=date1+timeDST;
            return date1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the number date2long would produce as decimal text, not as a formatted date.
     */
    public String date2String(Date date1) {
        Long date;
        date=date1.getTime()-timeOffset;
        if (tz.inDaylightTime(date1)) {
            date=date-timeDST;
        }
        return date.toString();
    }

    /**
     * Undoes the zone2GMT shift for display: adds the raw offset, then the DST saving when the
     * shifted instant falls in daylight time.
     */
    public Date long2Date(long _date) {
        long date0=_date+timeOffset;
        Date date1=new Date(date0);
        if (tz.inDaylightTime(date1)) {
            date1.setTime(date0+timeDST);
        }
        return date1;
    }

    /**
     * Applies the long2Date shift and formats the result with the device date pattern plus
     * HH:mm:ss.
     */
    public String long2String(long _date) {
        long date0=_date;
        Date date1;
        date0=date0+timeOffset;
        date1=new Date(date0);
        if (tz.inDaylightTime(date1)) {
            date0=date0+timeDST;
            date1.setTime(date0);
        }
        return dateFormat.format(date1)+" "+timeFormat.format(date1);
    }

    /**
     * Formats the value as given, with no offset shift, as year-month-day and HH:mm:ss in the
     * default zone.
     */
    public String long2String0(long _date) {
        long date0=_date;
        Date date1;
        date1=new Date(date0);
        return dateFormat0.format(date1)+" "+timeFormat.format(date1);
    }

    /**
     * Shows only HH:mm when the shifted value has the same formatted date as
     * long2short(longGMT()), the current day; otherwise it shows the device date plus HH:mm.
     */
    public String long2String1(long _date) {
        long date0=_date;
        Date date1;
        date0=date0+timeOffset;
        date1=new Date(date0);
        if (tz.inDaylightTime(date1)) {
            date0=date0+timeDST;
            date1.setTime(date0);
        }
        if (dateFormat.format(date1).equals(long2short(longGMT()))) return timeFormat1.format(date1); else return dateFormat.format(date1)+" "+timeFormat1.format(date1);
    }

    /**
     * Returns the date part only, with the same shift as long2String.
     */
    public String long2short(long _date) {
        long date0=_date;
        Date date1;
        date0=date0+timeOffset;
        date1=new Date(date0);
        if (tz.inDaylightTime(date1)) {
            date0=date0+timeDST;
            date1.setTime(date0);
        }
        return dateFormat.format(date1);
    }

    /**
     * Picks a compact label from the seconds between now and the shifted value. Under 86400 (one
     * day) it gives the time, under 172800 (two days) the yesterday string, and under 604800
     * (seven days) a short weekday name. Over 31536000 (365 days) it gives the year, and anything
     * in between, including exactly 365 days, gives a short month name. A future value gives a
     * negative gap and therefore the time.
     */
    public String long2one(long _date) {
        long date0=_date;
        Date date1;
        date0=date0+timeOffset;
        date1=new Date(date0);
        if (tz.inDaylightTime(date1)) {
            date0=date0+timeDST;
            date1.setTime(date0);
        }
        Date nowDate=new Date();
        long now=(nowDate.getTime()-date1.getTime())/1000;
        if (now<86400) return timeFormat1.format(date1);
        if (now>=86400 && now<172800) return myContext.getResources().getString(R.string.day_yesterday);
        if (now>=172800 && now<604800) {
            Calendar cal=Calendar.getInstance();
            cal.setTime(date1);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so the array is read at day-1, and Monday
            // (2) reads val[1]. MONTH is already zero-based and needs no adjustment below.
            int day=cal.get(Calendar.DAY_OF_WEEK);
            String val[]=myContext.getResources().getStringArray(R.array.daysshort_values);
            return val[day-1];
        }
        if (now>31536000) {
            // больше года
            Calendar cal=Calendar.getInstance();
            cal.setTime(date1);
            int year=cal.get(Calendar.YEAR);
            return String.valueOf(year);
        } else {
            Calendar cal=Calendar.getInstance();
            cal.setTime(date1);
            int month=cal.get(Calendar.MONTH);
            String val[]=myContext.getResources().getStringArray(R.array.monthshort_values);
            return val[month];
        }
    }

    /**
     * Returns the pos-th non-empty word, counting from 1, of text split on single spaces; runs of
     * spaces produce empty pieces, which are skipped. For a line holding the id name in backticks
     * followed by INTEGER PRIMARY KEY, pos 2 gives INTEGER. Null or empty text, or a pos outside 1
     * to the word count, gives an empty string.
     */
    public static String str2word(String text, int pos) {
        String[] lines;
        if(text!=null && text.length()>0) {
            lines = text.split(" ");
            int j = 0;
            for (int i = 0; i < lines.length; i++) {
                String str = lines[i].trim();
                if (str.length() > 0) {
                    j++;
                    if (pos == j) return str;
                }
            }
        }
        return "";
    }

    /**
     * Joins column id from every row of SELECT id FROM table, plus WHERE where when given, using
     * dividor, and puts single quotes around string and blob values. With ',' as divider, ids 1, 2
     * and 3 give 1,2,3, and names a and b give 'a','b'. Returns an empty string when table or id
     * is empty or the query fails.
     */
    public String getValues(String table, String id, String where, String dividor) {
        String str="";
        if (table!=null && table.length()>0 && id!=null && id.length()>0) {
            String sql0="SELECT "+id+" FROM "+table;
            if (where!=null && where.length()>0) sql0=sql0+" WHERE "+where;
            Cursor col=getQuery(sql0);
            while (col!=null && col.moveToNext()) {
                try {
                    if (str.length()>0) str=str+dividor;
                    // getColumnIndex looks id up by its name in the result, so id must be a plain
                    // column name as it appears there.
                    if (col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_STRING || col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_BLOB) str=str+"'";
                    str=str+col.getString(col.getColumnIndex(id));
                    if (col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_STRING || col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_BLOB) str=str+"'";
                } catch (Exception e) {};
            }
            if (col!=null) col.close();
        }
        return str;
    }

    /**
     * Walks a tree with a recursive CTE. Rows matching where form level 1, and each row whose
     * col_parent equals the col_id of a row already found is added one level deeper. id is then
     * collected in ascending level order, joined and quoted as in getValues. where must be a
     * non-empty condition, because the query text places it directly after WHERE. Example: where
     * _id=5 returns 5, then its children, then their children.
     */
    public String getRecursion(String table, String id, String where, String col_id, String col_parent, String dividor) {
        String str="";
        if (table!=null && table.length()>0 && id!=null && id.length()>0) {
            String where0="";
            if (where!=null) where0=where;
            Cursor col=getQuery("WITH RECURSIVE r AS ( " +
                    "SELECT "+table+".*, 1 AS level FROM "+table+" WHERE "+where0+" " +
                    "UNION ALL " +
                    "SELECT "+table+".*, r.level + 1 AS level " +
                    "FROM "+table+" " +
                    "JOIN r ON "+table+"."+col_parent+" = r."+col_id+") " +
                    "SELECT "+id+" FROM r order by level asc");
            while (col!=null && col.moveToNext()) {
                try {
                    if (str.length()>0) str=str+dividor;
                    if (col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_STRING || col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_BLOB) str=str+"'";
                    str=str+col.getString(col.getColumnIndex(id));
                    if (col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_STRING || col.getType(col.getColumnIndex(id))==Cursor.FIELD_TYPE_BLOB) str=str+"'";
                } catch (Exception e) {};
            }
            if (col!=null) col.close();
        }
        return str;
    }

}
