/*
 * SQLite store "floating.db", version 5, with three tables. floating holds launcher items placed
 * in folders by folder id and pos. point_icon holds custom icons and panel backgrounds, told apart
 * by type: -1 icon pair, -2 named field background, -3 single bitmap, -4 named color preset, -5
 * color value. black_list holds package names. onCreate creates the tables and seeds default
 * items, a settings folder, the system folders -2 and -3, and default panels; onUpgrade runs the
 * steps for each older version in order. Cursor reads use fixed column indices from the column
 * arrays, and several seeding steps read and write AppPreferences.
 */
package com.sysatix.floating.touch;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sysatix.floating.touch.AppPreferences.PanelStyle;

import java.util.ArrayList;

public class FloatingDbHelper extends SQLiteOpenHelper {
    /**
     * Used during create and upgrade for shared preferences and color resources.
     */
    private Context context;

    /**
     * Cursor reads rely on this order: 0 _id, 1 pos, 2 label, 3 res_id, 4 action_id, 5 type, 6
     * folder, 8 pkg_name, 9 act_name, 10 icon. Where clauses take the folder column from index 6.
     */
    public static final String[] FLOATING_COLUMNS = { "_id", "pos", "label", "res_id", "action_id", "type", "folder", "date", "pkg_name", "act_name", "icon"};

    /**
     * Index 3 is ext_field1, 4 label, 5 ext_field2, 6 type; readPanelStyle depends on this order.
     */
    public static final String[] POINT_ICON_COLUMNS = { "_id", "icon_nor", "icon_hl", "ext_field1", "label", "ext_field2", "type"};

    /**
     * queryBlackList reads the package from index 1.
     */
    public static final String[] BLACK_LIST_COLUMNS = { "_id", "pkg_name", "act_name"};

    public FloatingDbHelper(Context context) {
        // Version 5; opening a database stored with a lower version runs onUpgrade with that old
        // number.
        super(context, "floating.db", null, 5);
        this.context = context;
    }

    /**
     * Besides the table, this clears the stored new-notification keys and restarts the ads timer.
     * It runs both on a fresh install and on an upgrade from below 3.
     */
    private void createBlackListTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE black_list (" +
        "_id"             + " INTEGER PRIMARY KEY," +
        "type"            + " INTEGER," +
        "pkg_name"        + " TEXT," +
        "act_name"        + " TEXT," + 
        "date"            + " LONG," +
        "ext_field1"      + " TEXT," +
        "ext_field2"      + " TEXT" +
        ");";
        db.execSQL(sql);
        
      //clear popup msgs
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("new_notif_actions").commit();
        editor.remove("new_notif_cus").commit();
        editor.remove("new_notif_setting").commit();
        editor.remove("new_notif_panel_move").commit();
        editor.remove("new_notif_update").commit();
        AppPreferences.getInstance().setAdsStartTime(System.currentTimeMillis());
    }
    
    /**
     * For each position from 0 to legacyTypes.length, adds one row to folder -2 and one to folder
     * -3. Position 0 gets action 27 and the others -1, so 8 legacy types give 9 rows per folder,
     * 18 in all.
     */
    private void insertSystemFolders(SQLiteDatabase db) {
        long cur = System.currentTimeMillis();
        for (int i = 0; i < FloatingActions.legacyTypes.length + 1; ++i) {
            {
                ContentValues v = new ContentValues();
                v.put("pos", i);
                v.put("res_id", -1);
                if (0 == i) {
                    v.put("action_id", 27);
                } else {
                    v.put("action_id", -1);
                }
                v.put("folder", -2L);
                v.put("type", -1);
                v.put("date", cur);
                // "pos" is the null-column hack, so an insert is never sent with no columns.
                db.insert("floating", "pos", v);
            }

            {
                ContentValues v = new ContentValues();
                v.put("pos", i);
                v.put("res_id", -1);
                if (0 == i) {
                    v.put("action_id", 27);
                } else {
                    v.put("action_id", -1);
                }
                v.put("folder", -3L);
                v.put("type", -1);
                v.put("date", cur);
                db.insert("floating", "pos", v);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE floating (" +
        "_id"           + " INTEGER PRIMARY KEY," +
        "pos"           + " INTEGER," +
        "label"         + " TEXT," + 
        "res_id"        + " INTEGER," + 
        "action_id"     + " INTEGER," +
        "type"          + " INTEGER," +
        "folder"        + " LONG," +
        "date"          + " LONG," +
        "pkg_name"      + " TEXT," +
        "act_name"      + " TEXT," + 
        "icon"          + " BLOB DEFAULT NULL," +
        "ext_field1"    + " TEXT," +
        "ext_field2"    + " TEXT" +
        ");";
        db.execSQL(sql);    
        
        String sql2 = "CREATE TABLE point_icon (" +
        "_id"             + " INTEGER PRIMARY KEY," +
        "type"            + " INTEGER," +
        "label"           + " TEXT," + 
        "date"            + " LONG," +
        "icon_nor"        + " BLOB DEFAULT NULL," +
        "icon_hl"         + " BLOB DEFAULT NULL," +
        "ext_field1"      + " TEXT," +
        "ext_field2"      + " TEXT" +
        ");";
        db.execSQL(sql2);
        
        createBlackListTable(db);
        long cur = System.currentTimeMillis();

        // Default items go into the root folder -1 at pos 0, 1, 2, and so on, in legacyTypes
        // order.
        for (int i = 0; i < FloatingActions.legacyTypes.length; ++i) {
            ContentValues v = new ContentValues();
            int actionId = FloatingActions.legacyTypes[i];
            // Action 1001 is stored as an app item of type -3 with a package and activity instead
            // of an action id.
            if (actionId == 1001) {
                //the browser is inserted as an app item
                v.put("type", -3);
                v.put("pkg_name", "com.boatbrowser.free");
                v.put("act_name", "com.boatbrowser.free.BrowserActivity");
            } else {
                v.put("action_id", actionId);
                v.put("type", -1);
            }
            v.put("folder", -1L);
            v.put("res_id", -1);
            v.put("pos", i);
            v.put("date", cur);
            db.insert("floating", "pos", v);
        }  
        
        {
            //insert settings folder
            FloatingItem folder = FloatingItem.create(FloatingActions.legacyTypes.length, -1L);
            // The settings folder sits at the next root pos after the defaults; its new row id
            // becomes the folder value of each toggle child below.
            folder.setType(-2);
            folder.setResId(2);
            long newId = insertItemWithDb(folder, db);
            
            for (int i = 0; i < FloatingActions.toggleTypes.length; ++i) {
                ContentValues v = new ContentValues();
                // Children of the settings folder are numbered from 1, not 0.
                v.put("pos", i+1);
                v.put("res_id", -1);
                v.put("action_id", FloatingActions.toggleTypes[i]);
                v.put("folder", newId);
                v.put("type", -1);
                v.put("date", cur);
                db.insert("floating", "pos", v);
            }            
        }
        
        insertSystemFolders(db);
        insertDefaultPanels(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up. For example, upgrading from 2 runs the <3, <4 and <5 blocks in that
        // order: the black list table, the folder repair, then the panel rows.
        if (oldVersion < 2) {
            insertSystemFolders(db);
        }
        
        if (oldVersion < 3) {
            createBlackListTable(db);
        }

        if (oldVersion < 4) {
            fixSystemFolders(db);
        }
        
        if (oldVersion < 5) {
            insertDefaultPanels(db);
            upgradePanelColors(db);
        }
    }
    
    private void fixSystemFolders(SQLiteDatabase db) {        
        // The root (-1) and both system folders (-2, -3) are repaired the same way.
        fixFolder(db, -1L);
        fixFolder(db, -2L);
        fixFolder(db, -3L);
    }    

    /**
     * Visits each item of the folder in pos order and repairs whatever rows list that item as
     * their folder.
     */
    private void fixFolder(SQLiteDatabase db, long folderId) {
        String where = FLOATING_COLUMNS[6] + " = " + folderId;
        String orderBy = FLOATING_COLUMNS[1];
        Cursor cursor = db.query("floating", FLOATING_COLUMNS, where, null, null, null, orderBy);
        
        if (cursor != null && cursor.moveToFirst()) {
            long curId = 0;
            int type = 0;
            
            // Loops by count rather than moveToNext's result.
            for (int i = 0; i < cursor.getCount(); i++) {
                curId = cursor.getLong(0);
                type = cursor.getInt(5);
                 
                fixFolderItem(db, curId, type);
                cursor.moveToNext();
            }            
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    
    /**
     * An item that is not of type 1 or -2 should own no rows, so any rows pointing at it are
     * deleted. For a folder, the first 8 children in pos order are renumbered 1 to 8 and the rest
     * are deleted; with 10 children, two are removed.
     */
    private void fixFolderItem(SQLiteDatabase db, long itemId, int itemType) {
        AppLog.fine("fs", "==============fixFolderItem begin================");
        AppLog.fine("fs", "fixFolderItem id = " + itemId + " type = " + itemType);
        if (itemType != 1 && itemType != -2) { //don't go inside folder
            String where = FLOATING_COLUMNS[6] + " = " + itemId;
            int count = db.delete("floating", where, null);
            AppLog.fine("fs", "It's not a folder, delete count = " + count);
        } else {
            AppLog.fine("fs", "It's a folder, check the items");
            String where = FLOATING_COLUMNS[6] + " = " + itemId;
            String orderBy = FLOATING_COLUMNS[1];
            Cursor cursor = db.query("floating", FLOATING_COLUMNS, where, null, null, null, orderBy);
            
            if (cursor != null && cursor.moveToFirst()) {
                long curId = 0;
                
                AppLog.fine("fs", "folder item cound = " + cursor.getCount());
                for (int i = 0; i < cursor.getCount(); i++) {
                    // i runs from 0, so i <= 7 keeps eight children.
                    if (i <= 7) {
                        curId = cursor.getLong(0);
                        updateItemPosition(db, curId, i+1);
                    } else {
                        curId = cursor.getLong(0);
                        where = FLOATING_COLUMNS[0] + " = " + curId;
                        int deleteCount = db.delete("floating", where, null);
                        
                        AppLog.fine("fs", "folder delete count = " + deleteCount);
                    }
                    
                    cursor.moveToNext();                 
                } 
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        
        AppLog.fine("fs", "==============fixFolderItem   end================");
    }
    
    private void updateItemPosition(SQLiteDatabase db, long itemId, int position) {
        ContentValues values = new ContentValues();
        values.put("pos", position);
        // The date is refreshed along with the new position.
        values.put("date", System.currentTimeMillis());
        String where = FLOATING_COLUMNS[0] + " = " + itemId;

        db.update("floating", values, where, null);
    }

    /**
     * Two named color presets (color ids 0 and 3) and two named field backgrounds; a preset whose
     * color id matches the current preference becomes the selected panel background.
     */
    private void insertDefaultPanels(SQLiteDatabase db) {
        insertPanelPreset(db, "panel_color_def_nor", "panel_color_def_hl", 0);
        insertPanelPreset(db, "panel_color_dblue_nor", "panel_color_dblue_hl", 3);
        insertFieldBackground(db, "panel_def_bg_field");
        insertFieldBackground(db, "panel_def_bg_starynight");
    }
    
    private void insertFieldBackground(SQLiteDatabase db, String drawableName) {
        long current = System.currentTimeMillis();
        
        ContentValues v = new ContentValues();
        // Type -2 marks a named field background; the name is stored in ext_field2, matching
        // readPanelStyle.
        v.put("type", -2); // little hacky
        v.put("date", current);
        v.put("ext_field2", drawableName);

        // No label is set, so readPanelStyle gives this row a null highlight name.
        db.insert("point_icon", "ext_field2", v);
    }
    
    /**
     * The normal color name goes in ext_field2 and the highlight name in label, which
     * readPanelStyle reads for type -4 at indices 5 and 4.
     */
    private void insertPanelPreset(SQLiteDatabase db, String colorNameNor, String colorNameHl, int panelColorType) {
        long current = System.currentTimeMillis();
        long newId = 0;
        
        ContentValues v = new ContentValues();
        v.put("type", -4); // little hacky
        v.put("date", current);
        v.put("ext_field2", colorNameNor);
        v.put("label", colorNameHl);

        newId = db.insert("point_icon", "ext_field2", v);
        // If the user's current panel color matches this preset, the preference is pointed at the
        // new row id.
        if (AppPreferences.getInstance().getPanelColorId() == panelColorType) {
            AppPreferences.getInstance().setPanelBgId(newId);
        }   
    }

    /**
     * Turns the stored color choice into point_icon rows. Ids below 5 other than 3 get a row here,
     * because 3 is covered by the dblue preset. Custom slots 5 to 8 always get a row. For example,
     * current id 2 adds a red row plus four custom rows; id 0 matches no case in insertPanelColor,
     * so only the custom rows are added.
     */
    private void upgradePanelColors(SQLiteDatabase db) {
        int curPanelColorId = AppPreferences.getInstance().getPanelColorId();
        if (curPanelColorId < 5 && curPanelColorId != 3) {
            insertPanelColor(db, curPanelColorId);
        }
        
        for (int i=5; i<8+1; i++) {
            insertPanelColor(db, i);
        }
    }
    
    /**
     * Maps a color id to a normal and highlight color. Ids 1 to 4 come from resources and 5 to 8
     * from the custom colors in preferences; any other id leaves value at -1.
     */
    private void insertPanelColor(SQLiteDatabase db, int colorType) {
        Resources res = context.getResources();
        int value = -1;
        int valueHl = -1;
        
        switch(colorType) {
        case 2:
            value = res.getColor(R.color.panel_color_red_nor);
            valueHl = res.getColor(R.color.panel_color_red_hl);
            break;
                
        case 1:
            value = res.getColor(R.color.panel_color_green_nor);
            valueHl = res.getColor(R.color.panel_color_green_hl);
            break;
                    
        case 3:
            value = res.getColor(R.color.panel_color_dblue_nor);
            valueHl = res.getColor(R.color.panel_color_dblue_hl);
            break;
                        
        case 4:
            value = res.getColor(R.color.panel_color_gblue_nor);
            valueHl = res.getColor(R.color.panel_color_gblue_hl);
            break;
                            
        case 5:
        case 6:
        case 7:
        case 8:
            value = AppPreferences.getInstance().getPanelCustomColor(colorType);
            valueHl = AppPreferences.getInstance().getPanelColorHalfAlpha(colorType);
            break;
        }
        
        long current = System.currentTimeMillis();
        long newId = 0;
        
        // A value still at -1 means the id matched no case, so no row is written.
        if (value != -1) {
            ContentValues v = new ContentValues();
            v.put("type", -5);
            v.put("date", current);
            // Stored as an int into TEXT columns; readPanelStyle parses these strings back with
            // Integer.valueOf.
            v.put("ext_field1", value);
            v.put("label", valueHl);

            newId = db.insert("point_icon", "ext_field1", v);  
            // As with presets, the row becomes the selected background when its id matches the
            // current preference.
            if (AppPreferences.getInstance().getPanelColorId() == colorType) {
                AppPreferences.getInstance().setPanelBgId(newId);
            }                          
        }            
    }          
    
    /**
     * Explicit launcher intent for a package and activity; loadFolderItems uses it to resolve
     * shortcut items.
     */
    public static Intent createLauncherIntent(String pkg, String act) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName(pkg, act);
        return launchIntent;
    }
    
    /**
     * Stores a single color as a type -5 row with no label, so readPanelStyle derives its
     * highlight by halving the alpha. Returns the new row id, or -1 if the insert fails.
     */
    public long insertPanelColor(int color) {
        SQLiteDatabase db = this.getReadableDatabase();
        long current = System.currentTimeMillis();
        long newId = 0;     

        ContentValues v = new ContentValues();
        v.put("type", -5);
        v.put("date", current);
        // The color goes in ext_field1, the same column readPanelStyle parses as the normal
        // color for type -5.
        v.put("ext_field1", String.valueOf(color));

        newId = db.insert("point_icon", "ext_field1", v);
        return newId;
    }
    
    /**
     * A type -3 row holding one PNG; it is read back as a background bitmap and, because -3 < -1,
     * it is listed by queryPanelStyles.
     */
    public long insertIconBitmap(Bitmap b) {
        SQLiteDatabase db = this.getReadableDatabase();
        long current = System.currentTimeMillis();
        long newId = 0;     

        ContentValues v = new ContentValues();
        v.put("type", -3);
        v.put("date", current);

        byte[] imgBytes = AppUtils.toPngBytes(b);
        v.put("icon_nor", imgBytes);
        
        newId = db.insert("point_icon", "icon_nor", v);
        return newId;
    }
    
    /**
     * A type -1 row holding normal and highlight PNGs; queryIcons returns these, and
     * queryPanelStyles leaves them out.
     */
    public long insertIconPair(Bitmap bNor, Bitmap bHl) {
        SQLiteDatabase db = this.getReadableDatabase();
        long current = System.currentTimeMillis();
        long newId = 0;     

        ContentValues v = new ContentValues();
        v.put("type", -1);
        v.put("date", current);

        byte[] imgBytes = AppUtils.toPngBytes(bNor);
        v.put("icon_nor", imgBytes);
        
        byte[] imgBytesHl = AppUtils.toPngBytes(bHl);
        v.put("icon_hl", imgBytesHl);
        
        newId = db.insert("point_icon", "icon_nor", v);
        return newId;
    }    
    
    /**
     * Takes the database as a parameter so onCreate can insert through the database it was handed
     * instead of reopening the helper. The date is always set to now, whatever the item holds.
     */
    private long insertItemWithDb(FloatingItem item, SQLiteDatabase db) {
        long current = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("pos", item.getPosition());
        values.put("action_id", item.getActionId());
        values.put("folder", item.getFolder());
        values.put("type", item.getType());
        values.put("label", item.getLabel());
        values.put("pkg_name", item.getPkg());
        values.put("act_name", item.getAct());
        values.put("date", current);
        values.put("icon", item.getIcon());
        values.put("res_id", item.getResId());

        long newId = db.insert("floating", "pos", values);

        return newId;
    }

    public long insertItem(FloatingItem item) {
        SQLiteDatabase db = this.getReadableDatabase();
        return insertItemWithDb(item, db);
    }
    
    /**
     * Rows are sorted by pos, and the caller must close the returned cursor.
     */
    public Cursor queryFolderItems(long folderId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = FLOATING_COLUMNS[6] + " = " + folderId;
        String orderBy = FLOATING_COLUMNS[1];
        return db.query("floating", FLOATING_COLUMNS, where, null, null, null, orderBy);
    }

    /**
     * Builds the item tree for one folder in pos order, depth first.
     */
    public static ArrayList<FloatingItem> loadFolderItems(Context context, long folder) {
        ArrayList<FloatingItem> items = new ArrayList<FloatingItem>();
        // Reads through FloatingApp.dbHelper, not this instance, so the call is static.
        Cursor cursor = FloatingApp.dbHelper.queryFolderItems(folder);

        if (cursor != null && cursor.moveToFirst()) {
            long id = 0;
            int type = 0;
            int actionId = 0;
            int pos = 0;
            int itemFolder = 0;
            String label = null;
            String pkg = null;
            String act = null;
            byte[] icon = null;
            int resId = 0;

            do {
                id = cursor.getLong(0);
                type = cursor.getInt(5);
                actionId = cursor.getInt(4);
                pos = cursor.getInt(1);
                // The folder column is read as an int here, although it was written as a long.
                itemFolder = cursor.getInt(6);
                label = cursor.getString(2);
                resId = cursor.getInt(3);
                pkg = cursor.getString(8);
                act = cursor.getString(9);
                icon = cursor.getBlob(10);

                FloatingItem item = new FloatingItem(id, type, actionId, pos, itemFolder, label, resId, pkg, act, icon);
                // Shortcuts get their ResolveInfo from the package manager, which is null when no
                // installed activity matches.
                if (item.isActivityShortcut()) {
                    Intent i = createLauncherIntent(pkg, act);
                    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(i, 0);
                    item.setResolveInfo(resolveInfo);
                }
                items.add(item);
                // Folder items load their children recursively by row id, so a row listed as
                // its own folder would never stop recursing.
                if (item.isFolder()) {
                    ArrayList<FloatingItem> folderChild = loadFolderItems(context, id);
                    item.setChildren(folderChild);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Overwrites every column of the row with the item's id, refreshes the date, and returns the
     * number of rows changed, 0 if the id is missing.
     */
    public int updateItem(FloatingItem item) {
        SQLiteDatabase db = this.getReadableDatabase();

        long current = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("pos", item.getPosition());
        values.put("action_id", item.getActionId());
        values.put("folder", item.getFolder());
        values.put("type", item.getType());
        values.put("label", item.getLabel());
        values.put("pkg_name", item.getPkg());
        values.put("act_name", item.getAct());
        values.put("date", current);
        values.put("icon", item.getIcon());
        values.put("res_id", item.getResId());

        String where = FLOATING_COLUMNS[0] + " = " + item.getId();

        int rowUpdated = db.update("floating", values, where, null);
        return rowUpdated;
    }

    /**
     * The table has no unique constraint, so adding a package already listed creates a second row.
     */
    public long insertBlackListPackage(String pkg) {
        SQLiteDatabase db = this.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("pkg_name", pkg);

        long newId = db.insert("black_list", "pkg_name", values);
        return newId;
    }

    /**
     * Returns only type -1 icon pairs, decoding both the normal and highlight blobs of each row.
     */
    public ArrayList<BitmapHolder> queryIcons() {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = POINT_ICON_COLUMNS[6] + " = -1";

        Cursor cursor = db.query("point_icon", POINT_ICON_COLUMNS, where, null, null, null,
        null);
        ArrayList<BitmapHolder> imgList = new ArrayList<BitmapHolder>();
        if (cursor != null && cursor.moveToFirst()) {
            long id = 0L;
            do {
                id = cursor.getLong(0);

                // decode normal icons column
                byte[] imgBytes = cursor.getBlob(1);
                Bitmap bitmap = AppUtils.decodeBitmap(imgBytes);

                
                // decode highlight icon column
                byte[] imgHlBytes = cursor.getBlob(2);
                Bitmap bitmapHl = AppUtils.decodeBitmap(imgHlBytes);

                BitmapHolder holder = new BitmapHolder(id, bitmap, bitmapHl);
                imgList.add(holder);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return imgList;
    }

    /**
     * Looks the row up by id whatever its type, and returns null when no row matches.
     */
    public BitmapHolder queryIcon(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        BitmapHolder holder = null;
        String where = "_id = " + id;

        Cursor cursor = db.query("point_icon", POINT_ICON_COLUMNS, where, null, null, null,
        null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] normalIconBytes = cursor.getBlob(1);
            byte[] highlightIconBytes = cursor.getBlob(2);
            holder = new BitmapHolder(id, AppUtils.decodeBitmap(normalIconBytes), AppUtils.decodeBitmap(highlightIconBytes));
        }
        if (cursor != null) {
            cursor.close();
        }

        return holder;
    }

    public int deleteIcon(long id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = "_id = " + id;

        int rowDeleted = db.delete("point_icon", where, null);
        return rowDeleted;
    }
    
    /**
     * Returns null when the id has no row.
     */
    public PanelStyle queryPanelStyle(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "_id = " + id;
        String orderBy = null;

        Cursor cursor = db.query("point_icon", POINT_ICON_COLUMNS, where, null, null, null,
        orderBy);
        
        if (cursor != null && cursor.moveToFirst()) {
            PanelStyle record = readPanelStyle(cursor);
            cursor.close();
            return record;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }
    
    /**
     * Fills only the fields that the row's type uses; a type outside the switch, such as -1,
     * yields a record with just its id and type.
     */
    private PanelStyle readPanelStyle(Cursor cursor) {
        PanelStyle record =  new PanelStyle();

        record.styleId = cursor.getLong(0);
        record.styleType = cursor.getInt(6);
        switch (record.styleType) {
        case -2:          
            //bg image with name in ext_field2        
            record.normalColorName = cursor.getString(5);  
            record.highlightColorName = cursor.getString(4);                  
            break;
        case -3:
            //bg bitmap, see it below
            byte[] imgBytes = cursor.getBlob(1);
            Bitmap b = AppUtils.decodeBitmap(imgBytes);
            record.setBitmap(b);
            break;            
        case -4:            
            //bg image with name in ext_field2
            record.normalColorName = cursor.getString(5);    
            record.highlightColorName = cursor.getString(4);                  
            break;
        // A row without a normal color stops early and keeps the default colors. A missing
        // highlight is derived from the normal color by halving its alpha, which is the case for
        // rows from insertPanelColor(int). A non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        case -5:
            //bg color int value in ext_field1, high light color in label            
            int colorNor = -1;
            int colorHl = -1;
            String colorNorString = cursor.getString(3);
            String colorHlString = cursor.getString(4);
            if (!TextUtils.isEmpty(colorNorString)) {
                colorNor = Integer.valueOf(colorNorString);
                record.normalColor = colorNor;
            } else {
                break;
            }
            
            if (!TextUtils.isEmpty(colorHlString)) {
                colorHl = Integer.valueOf(colorHlString);
                record.highlightColor = colorHl;
            } else {
                record.highlightColor = AppPreferences.halveColorAlpha(colorNor);
            }
            
            break;
        }   
        
        return record;
    }
    
    public ArrayList<PanelStyle> queryPanelStyles() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches types -2, -3, -4 and -5, and leaves out the -1 icon pairs.
        String where = "type < -1";
        String orderBy = null;

        Cursor cursor = db.query("point_icon", POINT_ICON_COLUMNS, where, null, null, null,
        orderBy);
        
        ArrayList<PanelStyle> list = new ArrayList<PanelStyle>();
        
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PanelStyle record = readPanelStyle(cursor);
                list.add(record);
            } while (cursor.moveToNext());
        }        
        if (cursor != null) {
            cursor.close();
        }
        
        return list;
    }      
    
    /**
     * Deletes only rows whose folder is this item's id; the item's own row and deeper descendants
     * stay.
     */
    public int deleteFolderItems(FloatingItem item) {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = FLOATING_COLUMNS[6] + " = " + item.getId();

        int rowDeleted = db.delete("floating", where, null);
        return rowDeleted;
    }  
    
    /**
     * The package is passed as a bound argument, and every row listing it is removed, duplicates
     * included.
     */
    public int deleteBlackListPackage(String pkg) {
        SQLiteDatabase db = this.getReadableDatabase();

        String where = "pkg_name = ?";

        int rowDeleted = db.delete("black_list", where, new String[] { String.valueOf(pkg) });
        return rowDeleted;
    }
    
    /**
     * Rewrites every row of the package through updateItem, in pos order. One scratch item is
     * reused, with only the id, position and folder copied from each row, so the other columns
     * take whatever FloatingItem.create(0, 0L) holds, and the date is refreshed.
     */
    public void updateItemsForPackage(String pkgName) {
        SQLiteDatabase db = this.getReadableDatabase();  
        
        String where = FLOATING_COLUMNS[8] + " = ?";
        Cursor cursor = db.query("floating", FLOATING_COLUMNS, where, new String[] { String.valueOf(pkgName) }, null, null, FLOATING_COLUMNS[1]);
        FloatingItem item = FloatingItem.create(0, 0L);
        
        if (cursor != null && cursor.moveToFirst()) {
            do {
                //update pos and folder
                int pos = cursor.getInt(1);
                long folderId = cursor.getLong(6);
                
                item.setPosition(pos);
                item.setFolder(folderId);
                item.setId(cursor.getLong(0));
                updateItem(item);
            } while (cursor.moveToNext());
        }    
        if (cursor != null) {
            cursor.close();
        }
    }    
    
    /**
     * Returns the package names in table order; a package added twice appears twice.
     */
    public ArrayList<String> queryBlackList() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> pkgList = new ArrayList<String>();

        int pkgColumnIdx = 1;
        String pkg = null;
        Cursor cursor = db.query("black_list", BLACK_LIST_COLUMNS, null, null, null,
        null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                pkg = cursor.getString(pkgColumnIdx);
                pkgList.add(pkg);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return pkgList;
    }    

}
