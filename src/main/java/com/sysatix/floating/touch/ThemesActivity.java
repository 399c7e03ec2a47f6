/*
 * Lists the themes provided by ThemeManager and lets the user pick one. The theme list is loaded
 * once in onCreate and read by the adapter for every row. Tapping a row stores the choice in
 * ThemeManager, sends a SET_THEME intent to PointService, and redraws the list so each check mark
 * follows the new selection. When the screen closes after any tap, it returns RESULT_OK and logs
 * the chosen tag before ending the stats page.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysatix.floating.touch.stats.StatsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ThemesActivity extends BaseActivity
{
    private ListView listView;
    private ThemeAdapter adapter;
    private ArrayList<ThemeManager.Theme> themes = null;
    /**
     * Set on any row tap, including a tap on the theme that is already selected; finish reads it
     * to decide whether to report a result.
     */
    private boolean themeChanged = false;
    
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.theme);
        
        // Must be loaded before the adapter is attached, because getCount calls themes.size() and
        // would fail on null.
        themes = ThemeManager.get(ThemesActivity.this).getThemes();
        
        findViewById(R.id.more).setVisibility(View.GONE);
        findViewById(R.id.shop).setVisibility(View.GONE);
        
        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(R.string.theme);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_floating_logo_back, 0, 0, 0);
        titleView.setBackgroundResource(R.drawable.sl_btn);
        titleView.setOnClickListener(backListener);
        
        listView = (ListView)findViewById(R.id.list);
        adapter = new ThemeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getView stores each row's theme as its tag, so the tapped theme comes from the
                // view rather than from position.
                ThemeManager.Theme item = (ThemeManager.Theme)view.getTag();
                ThemeManager.get(ThemesActivity.this).select(item);
                
                Intent intent = new Intent(ThemesActivity.this, PointService.class).setAction("SET_THEME");
                startService(intent);
                
                // Every visible row rebuilds its selected mark from ThemeManager, so the old mark
                // clears and the new one appears.
                adapter.notifyDataSetChanged();
                
                themeChanged = true;
            }
        });
        
        ActivityHelper.trackEvent(this, "theme_show");
        
        StatsHelper.onPageStart(this, "theme");
    }
    
    @Override
    public void finish()
    {
        // The back title and the system back path both reach finish, so the result and the event
        // are handled once here for both.
        if (themeChanged)
        {
            setResult(Activity.RESULT_OK);
            
            HashMap<String, String> args = new HashMap<String, String>();
            String theme = ThemeManager.get(this).getSelectedTag();
            // A null or empty selected tag means no explicit choice, and it is logged as
            // "default".
            args.put("tag", TextUtils.isEmpty(theme) ? "default" : theme);
            ActivityHelper.trackEventWithParams(this, "theme_select", args);
        }
        
        super.finish();
        
        StatsHelper.onPageEnd("theme");
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        StatsHelper.onDestroy();
    }
    
    private TextView titleView;
    
    private View.OnClickListener backListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The listener is attached only to the title, so this check passes only for taps on
            // that view.
            if (v == titleView)
            {
                finish();
            }
        }
    };
    
    private class ThemeAdapter extends BaseAdapter
    {
        public ThemeAdapter()
        {
        }
        
        @Override
        public int getCount()
        {
            return themes.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return getThemeAt(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // Every row has id 0, so item clicks rely on the view tag rather than on this id.
            return 0;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ThemeManager.Theme item = getThemeAt(position);
            
            if (view == null)
            {
                // A recycled view keeps its old tag and images, so everything below is reset on
                // each call.
                view = LayoutInflater.from(ThemesActivity.this).inflate(R.layout.theme_item, null);
            }
            
            view.setTag(item);
            
            ImageView iconView = (ImageView)view.findViewById(R.id.icon);
            ImageView selView = (ImageView)view.findViewById(R.id.sel);
            TextView labelView = (TextView)view.findViewById(R.id.title);
            
            iconView.setImageDrawable(ThemeManager.get(ThemesActivity.this).getIcon(item));
            
            String selected = ThemeManager.get(ThemesActivity.this).getSelectedTag();
            // A row is marked when the stored tag equals item.id, or when no tag is stored and the
            // item is the default. For example, with an empty stored tag only default themes are
            // marked, and with stored tag "x" only the theme whose id is "x" is marked.
            boolean sel = (!TextUtils.isEmpty(selected) && selected.equals(item.id)) || 
                    (TextUtils.isEmpty(selected) && item.isDefault());
            
            if (sel)
            {
                selView.setImageResource(R.drawable.ic_preference_single_select_on);
            }
            else
            {
                selView.setImageResource(R.drawable.ic_preference_single_select_off);
            }
            
            labelView.setText(item.name);
            
            return view;
        }
        
        public ThemeManager.Theme getThemeAt(int position)
        {
            // Positions come from the list, which asks for values from 0 to getCount() minus 1;
            // ArrayList.get throws for any index outside that range.
            return themes.get(position);
        }
    }
}
