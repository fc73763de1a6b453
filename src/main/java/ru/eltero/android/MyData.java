/*
 * Holds named, typed values in a map, plus a comma-joined list of the names in the order they were
 * added. The file constructor builds the fields from a SQL table definition read from assets,
 * gives each column a typed default, and keeps a static snapshot of what it built. fromCursor then
 * fills the values from a database row, using each value's runtime class to choose the cursor
 * getter, while setValue converts incoming values to that class. The typed getters cast the stored
 * value, and toLine writes a span of fields, in list order, as one semicolon-separated line.
 */
package ru.eltero.android;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

// Контейнер именованных значений разных типов с сохранением порядка полей

public class MyData {

    /**
     * Copy of the map built by the most recent file constructor; each such call replaces it rather
     * than merging into it.
     */
    private static HashMap<String,Object> lastValues;           // последние сохранённые занчения
    private static String lastFields = "";                      // последний сохранённый список полей
    private static String lastFilename = "";                    // последний используемый файл
    /**
     * lastStart and lastStop keep the start and stop column names passed to the most recent file
     * constructor.
     */
    private static String lastStart = "";
    private static String lastStop = "";

    // значения по умолчанию (не инициализируются, т.е. null)
    private static String defaultString;
    private static Integer defaultInteger;
    private static Long defaultLong;
    private static Float defaultFloat;
    private static Boolean defaultBoolean;

    /**
     * The runtime class of a non-null value fixes the field's type for setValue, fromCursor and
     * toLine, while a null value leaves the type open until the first non-null write.
     */
    private HashMap<String,Object> values = null;
    private String fields;                                      // список полей разделенный запятыми в порядке добавления!!!

    MyData()
    {
        values = new HashMap<>();
        fields = "";
    }

    MyData(String filename, String start, String stop)
    {
        values = new HashMap<>();
        fields = "";

        // Tabs become spaces before the text is split on newlines, so a column line such as `name`
        // TEXT NOT NULL DEFAULT '', gives name as the key and TEXT as the type.
        String SQL = ServiceGPS.myFunctions.getAssets(filename).replaceAll("\t"," ");
        String[] lines = SQL.split("\n");
        boolean take = false;
        // Index 0 is never examined, so a start column on the first line is never found.
        for (int i=1;i<lines.length;i++)
        {
            if (lines.length==0) continue;

            String wkey = SQLightHelper.str2word(lines[i],1);
            String vkey = SQLightHelper.str2word(lines[i],2).replace(",","");
            wkey = wkey.replaceAll("`","");

            // Collection begins at the line whose name equals start, that line included; if start
            // never appears, no field is added.
            if (take==false && wkey.equals(start)) take = true;
            if (take)
            {
                // Any other type is stored as a bare Object, whose class name matches no
                // conversion branch in setValue, so setValue leaves such a placeholder unchanged.
                if (vkey.equalsIgnoreCase("TEXT") || vkey.equalsIgnoreCase("BLOB"))
                {
                    // lastIndexOf > 0 requires the phrase to appear after the first character, and
                    // the phrase includes the trailing comma, so a TEXT column on the last line
                    // with no comma gets null instead of an empty string.
                    if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT '',")>0) addValue(wkey,"");
                    else addValue(wkey,defaultString);
                }
                else if (wkey.length()>=4 && wkey.substring(0,4).equalsIgnoreCase("date") && vkey.equalsIgnoreCase("LONG"))
                {
                    // Columns whose name starts with date (any case) get the same defaults as
                    // other LONG columns here; the prefix only matters later, in fromCursor and
                    // toLine.
                    if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0) addValue(wkey,0L);
                    else addValue(wkey,defaultLong);
                }
                else if (vkey.equalsIgnoreCase("LONG"))
                {
                    if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0) addValue(wkey,0L);
                    else addValue(wkey,defaultLong);
                }
                else if (vkey.equalsIgnoreCase("INTEGER"))
                {
                    // INTEGER also accepts the phrase without a comma, so the last column of a
                    // definition still gets 0.
                    if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0) addValue(wkey,0);
                    else if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0")>0) addValue(wkey,0);
                    else addValue(wkey,defaultInteger);
                }
                else if (vkey.equalsIgnoreCase("REAL"))
                {
                    if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0) addValue(wkey,0F);
                    else addValue(wkey,defaultFloat);
                }
                else if (vkey.equalsIgnoreCase("TINYINT"))
                {
                    // TINYINT becomes Boolean: DEFAULT 1 gives true, DEFAULT 0 gives false, and
                    // anything else gives null.
                    if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 1,")>0) addValue(wkey,true);
                    else if (lines[i].toUpperCase().lastIndexOf(" NOT NULL DEFAULT 0,")>0) addValue(wkey,false);
                    else addValue(wkey,defaultBoolean);
                }
                else addValue(wkey,new Object());

                // Names are appended in file order, which gives fields the order that toLine
                // walks.
                if (fields.length()>0) fields = fields+",";
                fields = fields + wkey;
            }

            // The stop check comes after the line is added, so the stop column is included; if
            // stop is absent, reading runs to the last line.
            if (take && wkey.equals(stop)) break;
        }

        // The snapshot gets its own map, so later edits to this instance's values do not change
        // lastValues.
        lastValues = new HashMap<>();
        lastValues.putAll(values);
        lastFields = fields;
        lastFilename = filename;
        lastStart = start;
        lastStop = stop;
    }

    /**
     * Entries go into a new map, so adding or replacing keys in the copy leaves other untouched,
     * though both maps refer to the same value objects.
     */
    MyData(MyData other)
    {
        values = new HashMap<>();
        values.putAll(other.values);
        fields = other.fields;
    }

    public void clear()
    {
        values.clear();
        fields = "";
    }

    public int count()
    {
        return values.size();
    }

    /**
     * Returns true both for a missing key and for a key mapped to null; exist tells the two apart.
     */
    public boolean isNull(String key)
    {
        if (values.get(key)==null) return true;
        return false;
    }

    public boolean exist(String key)
    {
        if (values.containsKey(key)) return true;
        return false;
    }

    /**
     * The cursor must already be on a row. Returns false for a null cursor or when any read
     * throws, for example when a field has no matching column and the index of -1 makes the cursor
     * call fail; entries read before the failure keep their new values.
     */
    public boolean fromCursor(Cursor cursor)
    {
        boolean bResult = false;
        boolean bSuccess = false;
        if (cursor==null) return bResult;

        try {
            String type;
            // HashMap iteration does not follow insertion order. setValue only replaces values of
            // existing keys, which is not a structural change, so writing during the entrySet loop
            // does not break it.
            for (Map.Entry<String,Object> entry : values.entrySet())
            {
                type = "";
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value==null)
                {
                    // A null slot with an INTEGER column is read as int, not long, unless it is a "date..." one.
                    int t = cursor.getType(cursor.getColumnIndex(key));
                    if (t==Cursor.FIELD_TYPE_STRING) type = "String";
                    else if (t==Cursor.FIELD_TYPE_INTEGER) type = (key.length()>=4 && key.substring(0,4).equals("date")) ? "Long" : "Integer";
                    else if (t==Cursor.FIELD_TYPE_FLOAT) type = "Float";
                    else if (t==Cursor.FIELD_TYPE_BLOB) type = "Blob";
                    else if (t==Cursor.FIELD_TYPE_NULL) type = "";
                }
                else type = value.getClass().getSimpleName();

                // The chosen type picks the getter; a type of Blob, Object or empty falls through
                // to the _id and date name rules, and any other field is set to null.
                if (type.equals("String")) setValue(key,cursor.getString(cursor.getColumnIndex(key)));
                else if (type.equals("Integer")) setValue(key,cursor.getInt(cursor.getColumnIndex(key)));
                else if (type.equals("Long")) setValue(key,cursor.getLong(cursor.getColumnIndex(key)));
                else if (type.equals("Float")) setValue(key,cursor.getFloat(cursor.getColumnIndex(key)));
                else if (type.equals("Boolean")) {
                    // The flag is stored as a number: any value above 0 reads as true, and 0 or a
                    // negative value gives false.
                    if (cursor.getShort(cursor.getColumnIndex(key)) > 0) setValue(key, true);
                    else setValue(key, false);
                }
                else if (key.equals("_id")) setValue(key,cursor.getInt(cursor.getColumnIndex(key)));
                else if (key.length()>=4 && key.substring(0,4).equals("date")) setValue(key,cursor.getLong(cursor.getColumnIndex(key)));
                else setValue(key,null);
            }

            bSuccess = true;
        }
        catch (Exception e)
        {
            ServiceGPS.myFunctions.showToast(R.string.mess_badmarker, 1);
        }

        if (bSuccess) bResult = true;
        return bResult;
    }

    private void addValue(String key, Object value)
    {
        values.put(key,value);
    }

    /**
     * Adds key only when it is absent and returns whether it did; an existing key is left
     * untouched. Strings and the numeric wrappers are normalized through their string form, and
     * other objects, including null, are stored as given.
     */
    public boolean addField(String key, Object value)
    {
        boolean bResult = false;
        if (!values.containsKey(key))
        {
            bResult = true;
            String type = value==null ? "" : value.getClass().getSimpleName();
            if (type.equals("String")) {
                if (value==null) addValue(key,defaultString);
                else addValue(key,String.valueOf(value));
            }
            else if (type.equals("Integer")) {
                if (value==null) addValue(key,defaultInteger);
                else addValue(key,Integer.valueOf(String.valueOf(value)));
            }
            else if (type.equals("Long")) {
                if (value==null) addValue(key,defaultLong);
                else addValue(key,Long.valueOf(String.valueOf(value)));
            }
            else if (type.equals("Float")) {
                if (value==null) addValue(key,defaultFloat);
                else addValue(key,Float.valueOf(String.valueOf(value)));
            }
            else if (type.equals("Boolean")) {
                if (value==null) addValue(key,defaultBoolean);
                else if (((Boolean)value).booleanValue()==false) addValue(key,false);
                else addValue(key,true);
            }
            else addValue(key,value);
        }
        return bResult;
    }

    /**
     * Works only on existing keys. The target type is the stored value's class or, if the slot
     * holds null, the new value's class, so an empty slot adopts the first type written. An exact
     * class match stores the value and returns true. Otherwise a recursive call stores the value
     * converted through its string form, but the result stays false. Example: a field holding
     * Integer 0 given 5L stores Integer 5 and returns false.
     */
    public boolean setValue(String key, Object value)
    {
        boolean bResult = false;
        if (values.containsKey(key))
        {
            String type = "";
            if (values.get(key)!=null) type = values.get(key).getClass().getSimpleName();
            else if (value!=null) type = value.getClass().getSimpleName();

            if (value!=null && type.length()>0)
            {
                if (type.equals(value.getClass().getSimpleName()))
                {
                    bResult = true;
                    values.put(key,value);
                }
            }
            else if (value==null && type.length()==0) values.put(key,null);

            // тип не совпал или значение пустое - привести к типу поля
            if (type.length()>0 && (value==null || !bResult))
            {
                // Passing null resets a typed field to its type's default, which is null. Text
                // that does not parse as the target number, such as "abc" for an Integer field,
                // throws NumberFormatException to the caller.
                if (type.equals("String")) {
                    if (value==null) values.put(key,defaultString);
                    else setValue(key,String.valueOf(value));
                }
                else if (type.equals("Integer")) {
                    if (value==null) values.put(key,defaultInteger);
                    else setValue(key,Integer.valueOf(String.valueOf(value)));
                }
                else if (type.equals("Long")) {
                    if (value==null) values.put(key,defaultLong);
                    else setValue(key,Long.valueOf(String.valueOf(value)));
                }
                else if (type.equals("Float")) {
                    if (value==null) values.put(key,defaultFloat);
                    else setValue(key,Float.valueOf(String.valueOf(value)));
                }
                else if (type.equals("Boolean")) {
                    // Only "0" and "false" in any case give false; any other value, such as 2 or
                    // "yes", gives true.
                    if (value==null) values.put(key,defaultBoolean);
                    else if (String.valueOf(value).equals("0") || String.valueOf(value).equalsIgnoreCase("false")) setValue(key,false);
                    else setValue(key,true);
                }
            }
        }
        return bResult;
    }

    public Object getValue(String key)
    {
        return values.get(key);
    }

    /**
     * Returns the null default when the key is missing or maps to null; a stored value of another
     * class, such as an Integer read here, throws ClassCastException. The other typed getters
     * behave the same way.
     */
    public String getString(String key)
    {
        String sResult = defaultString;
        if (values.containsKey(key) && values.get(key)!=null) sResult = (String)values.get(key);
        return sResult;
    }

    public Integer getInt(String key)
    {
        Integer nResult = defaultInteger;
        if (values.containsKey(key) && values.get(key)!=null) nResult = (Integer)values.get(key);
        return nResult;
    }

    public Boolean getBoolean(String key)
    {
        Boolean bResult = defaultBoolean;
        if (values.containsKey(key) && values.get(key)!=null) bResult = (Boolean)values.get(key);
        return bResult;
    }

    public Long getLong(String key)
    {
        Long nResult = defaultLong;
        if (values.containsKey(key) && values.get(key)!=null) nResult = (Long)values.get(key);
        return nResult;
    }

    public Float getFloat(String key)
    {
        Float fResult = defaultFloat;
        if (values.containsKey(key) && values.get(key)!=null) fResult = (Float)values.get(key);
        return fResult;
    }

    // перекодировать данные в текстовую строку
    public String toLine(String start, String stop)
    {
        String result = "";

        SQLightHelper mySQL = ServiceGPS.mySQL;
        // The current time is read once, so every zero date in one line gets the same stamp.
        long nNow = mySQL.now2long();
        String sNow = mySQL.long2String0(nNow);

        // Walks fields in order from the first name equal to start (case ignored) through stop
        // inclusive, joining values with semicolons, and a null value leaves an empty slot.
        // Example: fields a,b,c,d with start b, stop c, b = 5 and c null gives "5;". If start is
        // never found the result is empty, and if stop is never found output runs to the last
        // field.
        String[] keys = fields.split(",");
        int num = 0;
        boolean take = false;
        for (int i=0;i<keys.length;i++)
        {
            String key = keys[i];
            if (!take && key.equalsIgnoreCase(start)) take = true;
            if (take)
            {
                if (num>0) result = result + ";";
                Object value = values.get(key);
                if (value!=null)
                {
                    String type = value.getClass().getSimpleName();
                    if (type.equals("String")) result = result + (String)value;
                    else if (type.equals("Integer")) result = result + (Integer)value;
                    else if (type.equals("Long") && key.length()>=4 && key.substring(0,4).equalsIgnoreCase("date")) {
                        Long l = (Long)value;
                        // A date-prefixed Long of 0 is written as the current time; any other
                        // value is written as the string from long2String0.
                        if (l==0L) result = result + sNow;
                        else result = result + mySQL.long2String0(l);
                    }
                    else if (type.equals("Long")) result = result + (Long)value;
                    else if (type.equals("Float")) result = result + (Float)value;
                    else if (type.equals("Boolean")) {
                        // Booleans are written as 1 or 0.
                        if ((Boolean)value) result = result + "1";
                        else result = result+"0";
                    }
                    else result = result + value.toString();
                }
                num++;
                if (key.equalsIgnoreCase(stop)) break;
            }
        }
        return result;
    }
}
