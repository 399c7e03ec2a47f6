package com.sysatix.floating.touch;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * The themes are the point's eight built-in looks; choosing one sets the point.
 */
public class ThemeManager
{
    // Indexed by the look's point id, as AppPreferences.setPointIdOnly stores it.
    private static final int[] nameIds = {
        R.string.theme_name_0, R.string.theme_name_1, R.string.theme_name_2, R.string.theme_name_3,
        R.string.theme_name_4, R.string.theme_name_5, R.string.theme_name_6, R.string.theme_name_7
    };
    /**
     * getIcon indexes this by a theme's look, and looks run over nameIds, so this array must be at
     * least as long as nameIds.
     */
    private static final int[] iconIds = {
        R.drawable.point_look_0, R.drawable.point_look_1, R.drawable.point_look_2, R.drawable.point_look_3,
        R.drawable.point_look_4, R.drawable.point_look_5, R.drawable.point_look_6, R.drawable.point_look_7
    };
    
    private static ThemeManager instance = null;
    
    private Context context;
    
    public static class Theme
    {
        public String id;
        public String name;
        private int look;
        
        public boolean isDefault()
        {
            return look == 0;
        }
    }
    
    private ThemeManager(Context context)
    {
        this.context = context;
    }
    
    public static ThemeManager get(Context context)
    {
        if (instance == null)
        {
            // Only the application context is kept, so the singleton does not hold on to the
            // activity that first asked for it.
            instance = new ThemeManager(context.getApplicationContext());
        }
        return instance;
    }
    
    public ArrayList<Theme> getThemes()
    {
        ArrayList<Theme> themes = new ArrayList<Theme>();
        for (int i = 0; i < nameIds.length; i++)
        {
            Theme theme = new Theme();
            theme.look = i;
            // Built the same way as getSelectedTag's tag, so a theme's id equals the tag when it
            // is the chosen look.
            theme.id = "point_" + i;
            theme.name = context.getString(nameIds[i]);
            themes.add(theme);
        }
        return themes;
    }
    
    public void select(Theme theme)
    {
        // Only the look is stored, so a custom point icon chosen before is replaced by one of the
        // looks.
        AppPreferences.getInstance().setPointIdOnly(theme.look);
    }
    
    public String getSelectedTag()
    {
        // A custom point icon is none of the looks, so nothing is selected then.
        if (AppPreferences.getInstance().getPointIdType() != 0)
        {
            return "";
        }
        return "point_" + AppPreferences.getInstance().getPointId();
    }
    
    public Drawable getIcon(Theme theme)
    {
        return context.getResources().getDrawable(iconIds[theme.look]);
    }
}
