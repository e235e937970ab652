/*
 * Builds the settings page shown in the drawer: it sets the title text and attaches click handlers
 * to six entries. Every handler first checks the sliding menu; while the menu is showing, a tap
 * only toggles it. Only when the menu is closed does an entry act: opening feedback, checking for
 * updates, clearing the cache, or opening the about or duty screen. rootView and activity come
 * from BaseFragment.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.AboutUsActivity;
import com.evvenix.xyq.activity.DutyActivity;

/**
 * 
 *  抽屉下的设置页面
 *
 */
public class SettingFragment extends BaseFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates into the inherited rootView before the base call, since onActivityCreated later
        // finds every view through that field.
        rootView = inflater.inflate(R.layout.setting_page, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final TextView typeTitle = (TextView)rootView.findViewById(R.id.cattype);
        typeTitle.setText("系统设置");
        
        rootView.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the menu is open closes it instead of opening feedback; the other
                // handlers follow the same rule.
                if(activity.getSlidingMenu().isMenuShowing()){ activity.toggle();}else{ activity.openFeedback(); }
            }
        });
        
        rootView.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.getSlidingMenu().isMenuShowing()){ activity.toggle();}else{ activity.checkUpdate(); }
            }
        });

        rootView.findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.getSlidingMenu().isMenuShowing()){ activity.toggle();}else{ activity.clearCache(); }
            }
        });
        
        rootView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(activity.getSlidingMenu().isMenuShowing()){ activity.toggle();
            	}else{
        			AppUtils.openActivity(activity, AboutUsActivity.class);}
            }
        });
        
        // This entry has no action of its own: a tap only closes the menu when it is showing.
        rootView.findViewById(R.id.content_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(activity.getSlidingMenu().isMenuShowing()){ activity.toggle();}
            }
        }); 
        
        rootView.findViewById(R.id.duty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(activity.getSlidingMenu().isMenuShowing()){ activity.toggle();
            	}else{
        			AppUtils.openActivity(activity, DutyActivity.class);}
            }
        });

    }

}
