package com.sysatix.floating.touch;

import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 浮动工具条数据类
 * 
 */
public class FloatingItem implements Parcelable {
    private long id; // 数据库中id
    private int type; // 0-空白，1-纯应用（启动应用）;2-纯应用（启动activity）;-1-系统操作。
    private int actionId; // 系统操作id
    private int position; // 位置
    private long folder; // 文件夹
    private int resId = -1; // 文件夹图标类型
    private String label; // 标示
    private String pkg; // 包名
    private String act; // 启动执行类
    private byte[] icon; // 图标
    private ResolveInfo resolveInfo;
    private Bitmap iconBitmap;
    private ArrayList<FloatingItem> children;

    public FloatingItem(long id, int type, int actionId, int position, long folder, String label, int resId,
            String pkg, String act, byte[] icon) {
        this.id = id;
        this.type = type;
        this.actionId = actionId;
        this.position = position;
        this.folder = folder;
        this.label = label;
        this.pkg = pkg;
        this.act = act;
        this.icon = icon;
        this.resId = resId;
    }

    public FloatingItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds an empty slot: id -1, type 0, actionId -1 and no package, so isBlank() is true for
     * it.
     */
    public static FloatingItem create(int position, long folder) {
        return new FloatingItem(-1, 0, -1, position, folder, null, 0, null, null, null);
    }

    /**
     * Clears the slot's content but keeps id, position, folder, resId and icon, so the row keeps
     * its place and can be rewritten as blank.
     */
    public static void reset(FloatingItem item) {
        item.setType(0);
        item.setActionId(-1);
        item.setPkg(null);
        item.setAct(null);
        item.setLabel(null);
        item.setResolveInfo(null);
    }

    public ArrayList<FloatingItem> getChildren() {
        return children;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public void setId(long id) {
    	this.id = id;
    }

    public void setResolveInfo(ResolveInfo ri) {
        this.resolveInfo = ri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(actionId);
        dest.writeInt(position);
        dest.writeLong(folder);
        dest.writeInt(resId);
        dest.writeString(label);
        dest.writeString(pkg);
        dest.writeString(act);
        dest.writeByteArray(icon);
        dest.writeParcelable(resolveInfo, flags);
    }
    
    /**
     * Reads back in the same order as writeToParcel; iconBitmap and children are not restored and
     * start out null.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        actionId = in.readInt();
        position = in.readInt();
        folder = in.readLong();
        resId = in.readInt();
        label = in.readString();
        pkg = in.readString();
        act = in.readString();
        icon = in.createByteArray();
        resolveInfo = in.readParcelable(ResolveInfo.class.getClassLoader());
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setChildren(ArrayList<FloatingItem> children) {
        this.children = children;
    }

    /**
     * Clears the cached bitmap so getIconBitmap decodes the new bytes instead of returning the old
     * image.
     */
    public void setIcon(byte[] icon) {
        this.icon = icon;
        iconBitmap = null;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setFolder(long folder) {
        this.folder = folder;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public boolean hasChildren() {
        return (children != null && children.size() > 0);
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getAct() {
        return act;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getResId() {
        return resId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getPosition() {
        return position;
    }

    public long getFolder() {
        return folder;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getIcon() {
        return icon;
    }

    /**
     * Decodes the icon bytes once and caches the result; returns null while no icon bytes are set.
     */
    public Bitmap getIconBitmap() {
        if (icon == null) {
            return null;
        }
        if (iconBitmap == null) {
            iconBitmap = AppUtils.decodeBitmap(icon);
        }
        return iconBitmap;
    }
    
    /**
     * Maps resId to a folder drawable; any value outside 1-8 falls back to ic_folder_nor,
     * including the field default of -1.
     */
    public int getFolderIconRes() {
        int iconRes = R.drawable.ic_folder_nor;
        switch (resId) {
        case 3 :
            iconRes = R.drawable.ic_folder_yellow_nor;
            break;
            
        case 4 :
            iconRes = R.drawable.ic_folder_orange_nor;
            break;
            
        case 2 :
            iconRes = R.drawable.ic_folder_setting_nor;
            break;
            
        case 5 :
            iconRes = R.drawable.ic_folder_game_nor;
            break;
            
        case 6 :
            iconRes = R.drawable.ic_folder_music_nor;
            break;
            
        case 7 :
            iconRes = R.drawable.ic_folder_reader_nor;
            break;
            
        case 8:
            iconRes = R.drawable.ic_folder_social_nor;
            break;
            
        case 1 :
            iconRes = R.drawable.ic_folder_apps_nor;
            break;
            
        default :
            break;
        }
        
        return iconRes;
    }

    /**
     * Type 1 is a folder the user made and -2 the preset settings folder, which also counts as
     * special.
     */
    public boolean isFolder() {
        return (type == 1 || type == -2);
    }

    /**
     * A folder the user made (type 1), not the preset settings folder (-2).
     */
    public boolean isExtraFolder() {
        return type == 1;
    }

    /**
     * Every negative type seen here (-1, -2, -3) counts as special.
     */
    public boolean isSpecial() {
        return (type == -1 || type == -2 ||
                type == -3);
    }

    public boolean isBoatBrowser() {
        return (type == -3 && pkg != null && pkg.equals("com.boatbrowser.free"));
    }

    /**
     * An item with type 1 or -2 is never blank, even with no package and no action set.
     */
    public boolean isBlank() {
        return (actionId == -1 && pkg == null && !isFolder());
    }

    /**
     * Both pkg and act must be non-null; type alone is not enough.
     */
    public boolean isActivityShortcut() {
        return (pkg != null && act != null && (type == 2 || 
                type == -3));
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id = " + id);
        sb.append(" type = " + type);
        sb.append(" actionId = " + actionId);
        sb.append(" position = " + position);
        sb.append(" folder = " + folder);
        sb.append(" resId = " + resId);
        sb.append(" label = " + label);
        sb.append(" pkg = " + pkg);
        sb.append(" act = " + act);
        sb.append(" icon = " + icon);
        return sb.toString();
    }

    public boolean isCustomShortcut() {
        return (pkg != null && act != null && type == 3);
    }
    
    /**
     * A folder value of -1 means the item sits on the top level, not inside a folder.
     */
    public boolean isNotInFolder() {
        return (getFolder() == -1L);
    }

    
    public static final Parcelable.Creator<FloatingItem> CREATOR = new Parcelable.Creator<FloatingItem>() {
        @Override
        public FloatingItem createFromParcel(Parcel in) {
            return new FloatingItem(in);
        }

        @Override
        public FloatingItem[] newArray(int size) {
            return new FloatingItem[size];
        }
    };
}
