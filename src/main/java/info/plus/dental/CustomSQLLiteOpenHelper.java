/*
 * Creates and queries an SQLite file holding seven per-member price tables and one item table. The
 * seven price tables share the columns memberId, code, codename, price and memo. onCreate calls
 * checkCreatedDBTable, which looks each table up in sqlite_master and creates only the ones that
 * are absent. The public CF_ methods take a database handle from the caller, build SQL text and
 * run it. Most of them close that handle when flagSqlClose is true, so a caller making several
 * calls on one handle passes false on all but the last.
 */
package info.plus.dental;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 SQLiteOpenHelper 를 각각의 버전에 따라 무엇을 할지 적어놓았습니다..
 * 즉, 이클래스의 생성자에 version 을 주면서 객체를 생성하면, 그 객체가 현재 가지고 있는
 * db 의 version 과 비교해서 업데이트 할지 결정하게 됩니다.
 */
public class CustomSQLLiteOpenHelper extends SQLiteOpenHelper { 
	
	/**
	 * Version passed to SQLiteOpenHelper by the one-argument constructor; when it is above the
	 * version stored in the file, the framework calls onUpgrade instead of onCreate.
	 */
	private final static int versionCode = 3;
	// String db_name
    private final static String db_name = "keh.db";
    
    // 치과, 보철물 테이블 이름
 	private final String TableName_Denture = "denture";
 	private final String TableName_Implant = "implant";
 	private final String TableName_pontic = "pontic";
 	private final String TableName_ceramic = "ceramic";
 	private final String TableName_gold = "gold";
 	private final String TableName_coping = "coping";
 	private final String TableName_attachment = "attachment";
 	/**
 	 * The item table stands apart from the seven price tables: it has no memberId column and
 	 * stores price as varchar.
 	 */
 	private final String TableName_item = "item";
 	
 	// 테이블 생성 시 사용되는 QueryString 모음
 	private final String QUERYSTRING_CREATE_DENTURE = "CREATE TABLE IF NOT EXISTS "+TableName_Denture+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	/**
 	 * Because of IF NOT EXISTS, running a create statement against a database that already has the
 	 * table leaves that table and its rows as they are.
 	 */
 	private final String QUERYSTRING_CREATE_IMPLANT = "CREATE TABLE IF NOT EXISTS "+TableName_Implant+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	private final String QUERYSTRING_CREATE_PONTIC = "CREATE TABLE IF NOT EXISTS "+TableName_pontic+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	private final String QUERYSTRING_CREATE_CERAMIC = "CREATE TABLE IF NOT EXISTS "+TableName_ceramic+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	private final String QUERYSTRING_CREATE_GOLD = "CREATE TABLE IF NOT EXISTS "+TableName_gold+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	private final String QUERYSTRING_CREATE_COPING = "CREATE TABLE IF NOT EXISTS "+TableName_coping+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	private final String QUERYSTRING_CREATE_ATTACHMENT = "CREATE TABLE IF NOT EXISTS "+TableName_attachment+" ( memberId varchar(10) , code varchar(10) , codename varchar(10) , price integer, memo varchar(10)) ";
 	/**
 	 * Unlike the price tables, price here is text, which is why CF_getItemsInfo reads every column
 	 * back with getString.
 	 */
 	private final String QUERYSTRING_CREATE_ITEM = "CREATE TABLE IF NOT EXISTS "+TableName_item+" (itemId varchar(10) , price varchar(10), desc varchar(10))";
 	
 	// 테이블 존재 여부 확인시 사용되는 QueryString 모음
 	private final String QUERYSTRING_CHECK_DENTURE = "SELECT name FROM sqlite_master WHERE type='table' AND name='denture';";
 	/**
 	 * Each check query yields one row when the named table exists and no rows otherwise; the
 	 * set*Table methods treat the result of moveToFirst as that existence test.
 	 */
 	private final String QUERYSTRING_CHECK_IMPLANT = "SELECT name FROM sqlite_master WHERE type='table' AND name='implant';";
 	private final String QUERYSTRING_CHECK_PONTIC = "SELECT name FROM sqlite_master WHERE type='table' AND name='pontic';";
 	private final String QUERYSTRING_CHECK_CERAMIC = "SELECT name FROM sqlite_master WHERE type='table' AND name='ceramic';";
 	private final String QUERYSTRING_CHECK_GOLD = "SELECT name FROM sqlite_master WHERE type='table' AND name='gold';";
 	private final String QUERYSTRING_CHECK_COPING = "SELECT name FROM sqlite_master WHERE type='table' AND name='coping';";
 	private final String QUERYSTRING_CHECK_ATTACHMENT = "SELECT name FROM sqlite_master WHERE type='table' AND name='attachment';";
 	private final String QUERYSTRING_CHECK_ITEM = "SELECT name FROM sqlite_master WHERE type='table' AND name='item';";
    
    /**
     * 
     * @param context
     *            어플리케이션정보
     * @param name
     *            데이터베이스의 이름, .db 라는 명칭을 포함한다.
     * @param factory
     *            커서 팩토리 (보통은 널값을 사용한다.)
     * @param version
     *            DB버전
     */
    @SuppressWarnings("unused")
	public CustomSQLLiteOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        // Nothing is opened yet; SQLiteOpenHelper opens or creates the file on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, name, factory, version);
    }

    /**
     * 
     * @param context
     *            어플리케이션정보
     */
    public CustomSQLLiteOpenHelper(Context context) {
        // Fixes the file name to keh.db, uses no cursor factory and sets the version to
        // versionCode, so every caller of this constructor shares one file.
        this(context, db_name, null, versionCode);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// onCreate runs only when the file is new, but checkCreatedDBTable is public and skips
    	// existing tables, so calling it again later on an open database is possible.
    	checkCreatedDBTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    
    /**
     * Makes sure all eight tables exist, creating only the missing ones; the schemas have no
     * foreign keys, so the order of these calls carries no dependency.
     */
    public void checkCreatedDBTable(SQLiteDatabase database) {
    	setDentureTable(database);
		setImplantTable(database);
		setPonticTable(database);
		setCeramicTable(database);
		setGoldTable(database);
		setCopingTable(database);
		setAttachmentTable(database);
		setItemTable(database);
	}
    
    private void setDentureTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_DENTURE, null);
		// moveToFirst returns false on an empty result, which means the table is absent, and only
		// in that case is it created.
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_DENTURE);
		}
		cursor.close();
	}
    
    private void setImplantTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_IMPLANT, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_IMPLANT);
		}
		cursor.close();
	}
    
    private void setPonticTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_PONTIC, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_PONTIC);
		}
		cursor.close();
	}
    
    private void setCeramicTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_CERAMIC, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_CERAMIC);
		}
		cursor.close();
	}
    
    private void setGoldTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_GOLD, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_GOLD);
		}
		cursor.close();
	}
    
    private void setCopingTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_COPING, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_COPING);
		}
		cursor.close();
	}
    
    private void setAttachmentTable(SQLiteDatabase database) {
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_ATTACHMENT, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_ATTACHMENT);
		}
		cursor.close();
	}
    
    private void setItemTable(SQLiteDatabase database) {
    	// Same check-then-create step for the item table, using its own schema.
    	Cursor cursor = database.rawQuery(QUERYSTRING_CHECK_ITEM, null);
		if (!cursor.moveToFirst()) {
			database.execSQL(QUERYSTRING_CREATE_ITEM);
		}
		cursor.close();
	}

	
    /**
     * 각 단가 값을 가져오는 메소드 (int형 리스트 형태로 반환)
     * @param database
     * @param unitName unitName
     * @param memberId memberId
     * @param flagSqlClose flagSqlClose
     * @return ArrayList<Integer>
     */
    public ArrayList<Integer> CF_getUnitPrice(SQLiteDatabase database,
    		String unitName, String memberId, boolean flagSqlClose) {
        // Returns only the price column of the member's rows in the named table, ordered by code;
        // for example, the default rows a to e give [0, 0, 0, 0, 0], and a member with no rows
        // gives an empty list.
        ArrayList<Integer> arrayPrice = new ArrayList<Integer>();
        
        // unitName goes into the SQL as is and must name an existing table; memberId passes
        // through sqlEscapeString, which wraps it in single quotes and doubles any quote inside
        // it.
        String query = "SELECT price FROM "+unitName
        			+" WHERE memberId="+DatabaseUtils.sqlEscapeString(memberId);
        // code is varchar, so the sort is by text: "10" comes before "9".
        query += " ORDER BY code ASC";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
        	boolean flag = true;
        	// Reads the current row and then advances; moveToNext returns false after the last
        	// row, which ends the loop.
        	while (flag) {
        		arrayPrice.add(cursor.getInt(0));
        		flag = cursor.moveToNext();
        	}
        }
        cursor.close();
        // Closing here makes the caller's handle unusable, so pass false when more calls will
        // follow on the same database.
        if (flagSqlClose) database.close();
        return arrayPrice;
    }
    
    /**
     * 각 단가의 정보를 모두 가져오는 메소드 (JSON Array 형태로 반환)
     * @param database database
     * @param unitName unitName
     * @param memberId memberId
     * @param flagSqlClose flagSqlClose
     * @return JSONArray
     * @throws JSONException
     */
    public JSONArray CF_getUnitInfo(SQLiteDatabase database,
    		String unitName, String memberId, boolean flagSqlClose) throws JSONException {
    	JSONArray jsonArray = new JSONArray();
        
        // Returns one JSON object per row, ordered by code, for example
        // {"code":"a","codename":"A","price":0,"memo":"a"}.
        String query = "SELECT code,codename,price,memo FROM "+unitName
        			+" WHERE memberId="+DatabaseUtils.sqlEscapeString(memberId);
        query += " ORDER BY code ASC";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
        	boolean flag = true;
        	while (flag) {
        		JSONObject json = new JSONObject();
        		for (int i = 0; i < cursor.getColumnCount(); i++) {
    				// Only price is read as an int; code, codename and memo are read as strings,
    				// and Android's JSONObject.put drops the key when the value is null.
    				if(cursor.getColumnName(i).equals("price")) {
    					json.put(cursor.getColumnName(i), cursor.getInt(i));
    				} else {
    					json.put(cursor.getColumnName(i), cursor.getString(i));
    				}
        		}
        		jsonArray.put(json);
        		flag = cursor.moveToNext();
        	}
        }
        cursor.close();
        if (flagSqlClose) database.close();
        return jsonArray;
    }
    
    
    /**
     * 각 단가 값을 셋팅하는 메소드
     * @param database
     * @param unitName unitName
     * @param memberId memberId
     * @param code code
     * @param codeName codeName
     * @param price price
     * @param memo memo
     * @param flagSqlClose flagSqlClose
     */
    public void CF_insertUnitInfo(SQLiteDatabase database, 
    		String unitName, String memberId, String code,
    		String codeName, String price, String memo, boolean flagSqlClose) {
    	
    	// All five values become quoted literals; the price column's integer affinity turns
    	// numeric text such as "0" into the integer 0 when the row is stored.
    	String query = "INSERT INTO "+unitName+" (memberId,code,codename,price,memo) VALUES (" 
                + DatabaseUtils.sqlEscapeString(memberId) + ","
                + DatabaseUtils.sqlEscapeString(code) + ","
                + DatabaseUtils.sqlEscapeString(codeName) + ","
                + DatabaseUtils.sqlEscapeString(price) + ","
                + DatabaseUtils.sqlEscapeString(memo) + ")";
    	// Each call appends a row; no key or unique constraint exists, so inserting the same code
    	// twice leaves two rows.
    	database.execSQL(query);
    	if (flagSqlClose) database.close();;
    }
    
    /**
     * 현재 원장님 정보에 해당하는 데이터를 삭제한다.
     * @param database
     * @param unitName unitName
     * @param memberId memberId
     * @param flagSqlClose flagSqlClose
     */
    public void CF_deleteUnitInfo(SQLiteDatabase database, 
    		String unitName, String memberId, boolean flagSqlClose) {
    	
    	// Removes every row for this member from the one named table and leaves the other tables
    	// untouched.
    	String query = "DELETE FROM "+unitName
    			+" WHERE memberId="+DatabaseUtils.sqlEscapeString(memberId);
    	database.execSQL(query);
    	if (flagSqlClose) database.close();;
    }
    
    /**
     * 해당 unit에 대한 data cnt 얻기
     * @param database database
     * @param unitName unitName
     * @param memberId memberId
     * @return int
     */
    public int CF_getDataCount(SQLiteDatabase database, 
    		String unitName, String memberId) {
    	// COUNT(*) always returns exactly one row, so cnt is 0 only when the member has no rows.
    	// This method never closes the database, which lets CF_getFlagUnitInfoSaved call it in a
    	// loop.
    	int cnt = 0;
    	String query = "SELECT COUNT(*) as cnt FROM "+unitName
    			+" WHERE memberId="+DatabaseUtils.sqlEscapeString(memberId);
		Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
        	cnt = cursor.getInt(0);
        }
        cursor.close();
        return cnt;
    }
    
    /**
     * 7개의 unit 모두에 데이터가 저장되었는지 여부 확인
     * @param database database
     * @param memberId memberId
     * @param flagSqlClose flagSqlClose
     * @return boolean
     */
    public boolean CF_getFlagUnitInfoSaved(SQLiteDatabase database, 
    		String memberId, boolean flagSqlClose) {
    	boolean flagSaved = true;
    	// The item table is not in this list, so only the seven price tables are checked.
    	String[] unitNames = {TableName_Denture, TableName_Implant,
    			TableName_pontic, TableName_ceramic, TableName_gold, 
    			TableName_coping, TableName_attachment};
    	
    	// Stops at the first table with no rows for the member; if pontic is empty, for example,
    	// the result is false and later tables are not counted.
    	for (int i = 0; i < unitNames.length; i++) {
    		int cnt = CF_getDataCount(database, unitNames[i], memberId);
    		if (cnt == 0) {
    			flagSaved = false;
    			break;
    		}
    	}
    	// The close comes after every count has run, because CF_getDataCount needs the database to
    	// stay open.
    	if (flagSqlClose) database.close();
    	return flagSaved;
    }
    
    /**
     * 각 unit 에 default 값 설정하기
     * @param database database
     * @param memberId memberId
     * @param flagSqlClose flagSqlClose
     */
    public void CF_setDefaultUnitData(SQLiteDatabase database, 
    		String memberId, boolean flagSqlClose) {
    	// Inserts codes a to e with price 0 into each of the seven tables, 35 rows per member.
    	// Each inner call passes false so the handle stays open until the end, and a second call
    	// with the same member duplicates all 35 rows.
    	String unitName = TableName_Denture;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	unitName = TableName_Implant;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	unitName = TableName_pontic;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	unitName = TableName_ceramic;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	unitName = TableName_gold;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	unitName = TableName_coping;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	unitName = TableName_attachment;
    	CF_insertUnitInfo(database, unitName, memberId, "a", "A", "0", "a", false);
    	CF_insertUnitInfo(database, unitName, memberId, "b", "B", "0", "b", false);
    	CF_insertUnitInfo(database, unitName, memberId, "c", "C", "0", "c", false);
    	CF_insertUnitInfo(database, unitName, memberId, "d", "D", "0", "d", false);
    	CF_insertUnitInfo(database, unitName, memberId, "e", "E", "0", "e", false);
    	if (flagSqlClose) database.close();
    }
    
    /**
     * update 해야 하는 아이템 정보 저장
     * @param database database
     * @param itemId itemId
     * @param price price
     * @param desc desc
     * @param flagSqlClose flagSqlClose
     */
    public void CF_insertItemInfo(SQLiteDatabase database,
    		String itemId, String price, String desc, boolean flagSqlClose) {
    	// itemId, price and desc are all stored as quoted text.
    	String query = "INSERT INTO "+ TableName_item +" (itemId, price, desc) VALUES (" 
                + DatabaseUtils.sqlEscapeString(itemId) + ","
                + DatabaseUtils.sqlEscapeString(price) + ","
                + DatabaseUtils.sqlEscapeString(desc) + ")";
    	database.execSQL(query);
    	if (flagSqlClose) database.close();
    }
    
    /**
     * 주어진 WHERE 조건에 맞는 item 데이터 삭제하기
     * @param database database
     * @param strWhere strWhere
     * @param flagSqlClose flagSqlClose
     */
    public void CF_deleteOldItemInfo(SQLiteDatabase database, String strWhere, boolean flagSqlClose) {
    	// strWhere is placed after WHERE as is, so it must be a complete SQL condition with its
    	// own quoting, for example itemId='x'.
    	String query = "DELETE FROM "+ TableName_item +" WHERE "+ strWhere;
    	database.execSQL(query);
    	if (flagSqlClose) database.close();
    }
    
    /**
     * item 데이터 삭제하기
     * @param database database
     * @param itemId itemId
     * @param flagSqlClose flagSqlClose
     */
    public void CF_deleteItemInfo(SQLiteDatabase database, String itemId, 
    		boolean flagSqlClose) {
    	String query = "DELETE FROM "+ TableName_item +" WHERE itemId=?;";
    	// itemId is bound to the ? placeholder rather than escaped into the text; every row with
    	// that itemId is removed.
    	database.execSQL(query, new Object[] { itemId });
    	if (flagSqlClose) database.close();
    }
    
    /**
     * item에 대한 정보 가져오기
     * @param database database
     * @param flagSqlClose flagSqlClose
     * @return JSONArray
     * @throws JSONException
     */
    public JSONArray CF_getItemsInfo(SQLiteDatabase database,
    		boolean flagSqlClose) throws JSONException {
    	JSONArray jsonArray = new JSONArray();
        
        // SELECT * returns the item columns in table order, ordered by itemId as text.
        String query = "SELECT * FROM "+TableName_item;
        query += " ORDER BY itemId ASC;";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
        	boolean flag = true;
        	while (flag) {
        		JSONObject json = new JSONObject();
        		for (int i = 0; i < cursor.getColumnCount(); i++) {
    				// Every value, price included, is read with getString, so the JSON holds only
    				// strings.
    				json.put(cursor.getColumnName(i), cursor.getString(i));
        		}
        		jsonArray.put(json);
        		flag = cursor.moveToNext();
        	}
        }
        cursor.close();
        if (flagSqlClose) database.close();
        return jsonArray;
    }
    
    /**
     * item 값이 셋팅이 되었는지 여부 확인
     * @param database database
     * @param flagSqlClose flagSqlClose
     * @return boolean
     */
    public boolean CF_getFlagHasItemInfo(SQLiteDatabase database,
    		boolean flagSqlClose) {
    	boolean result =false;
    	int cnt = 0;
    	String query = "SELECT COUNT(*) as cnt FROM "+ TableName_item;
		// Counting finishes and the cursor is closed before the optional close, because the cursor
		// needs the database to be open.
		Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
        	cnt = cursor.getInt(0);
        }
        cursor.close();
        if (flagSqlClose) database.close();
        // true once the item table holds at least one row.
        if (cnt > 0) result = true;
        return result;
    }
}
