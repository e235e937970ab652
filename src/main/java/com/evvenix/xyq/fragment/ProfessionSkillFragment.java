/*
 * Shows a sect's skills as a list with a heading row before each skill type. onActivityCreated
 * reads the sect name from the hosting ProfessionUniteActivity and groups the ProfessionCache
 * skills by type. It then flattens the groups into skillItems, where each heading is a new model
 * carrying only the type and the titleMarkerId id. setupList binds SkillAdapter, which tells
 * headings from skills by that id and inflates a different layout for each, while onResume and
 * onPause pair UmengUtil start and end calls.
 */
package com.evvenix.xyq.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.ProfessionCache;
import com.evvenix.base.UmengUtil;
import com.evvenix.model.ProfessionSkillModel.ProfessionSkillMasterModel;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.ProfessionUniteActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 门派技能页面
 * */
public class ProfessionSkillFragment extends Fragment{

    private View rootView;
    private Activity activity;
    /**
     * Id given to heading items; a skill whose own id equals this text would also be shown as a
     * heading.
     */
    private static final String titleMarkerId = "SKILL_KEY_TITLE";      // 标记该项为标题项
    private String professionName;
    /**
     * Refilled by each run of onActivityCreated, e.g. when the view is made again.
     */
    private ArrayList<ProfessionSkillMasterModel> skillItems = new ArrayList<ProfessionSkillMasterModel>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 每个fragment对应的页面，传入xml
        rootView = inflater.inflate(R.layout.fragment_profession_skill, null);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        professionName = ((ProfessionUniteActivity)activity).professionName;

        final ArrayList<ProfessionSkillMasterModel> professionSkills = ProfessionCache.getSkillsByClass(professionName);
        // 按照门派技能分类
        final HashMap<String, ArrayList<ProfessionSkillMasterModel>> typeGroups = new HashMap<String, ArrayList<ProfessionSkillMasterModel>>();
        // Group lists keep the order of the source list. For example, skills A (type X), B (type
        // Y) and C (type X) give X: [A, C] and Y: [B].
        for(ProfessionSkillMasterModel ps : professionSkills){
            if(typeGroups.get(ps.getType()) != null){
                ArrayList<ProfessionSkillMasterModel> pmms = typeGroups.get(ps.getType());
                pmms.add(ps);
                typeGroups.put(ps.getType(), pmms);
            }else{
                ArrayList<ProfessionSkillMasterModel> pmms = new ArrayList<ProfessionSkillMasterModel>();
                pmms.add(ps);
                typeGroups.put(ps.getType(), pmms);
            }
        }
        
        // 为每个type生成一个标题项，在此就将其插入整合好的list中
        skillItems.clear();
        // HashMap iteration order decides the order of the groups, so headings are not sorted; the
        // example gives heading X, A, C, heading Y, B, or the two groups the other way round.
        for(Map.Entry<String, ArrayList<ProfessionSkillMasterModel>> entry : typeGroups.entrySet()){
            String type = entry.getKey();
            ArrayList<ProfessionSkillMasterModel> rows = entry.getValue();
            
            // 生成标题项,在此就将其插入整合好的list中
            ProfessionSkillMasterModel titleItem = new ProfessionSkillMasterModel();
            titleItem.setType(type);
            titleItem.setId(titleMarkerId);               // 标记
            skillItems.add(titleItem);
            
            skillItems.addAll(rows);
        }
        
        // With no skills the list is never given an adapter.
        if(skillItems != null && skillItems.size() > 0){ setupList(); }     // 在这里，就已经可以调用控件来进行填值了
    }
    
    private void setupList(){
        ListView roleSkill = (ListView)rootView.findViewById(R.id.list);
        SkillAdapter adapter = new SkillAdapter();
        roleSkill.setAdapter(adapter);
    }

    
    private class SkillAdapter extends BaseAdapter{
        /**
         * Parallel lists: the view built for the position at index k of expandedPositions is kept
         * at index k of mNodeViewList, so both must always change together.
         */
        List<Integer> expandedPositions = new ArrayList<Integer>();
        List<View> mNodeViewList = new ArrayList<View>();
        
        @Override
        public int getCount() {
            return skillItems.size();
        }

        @Override
        public Object getItem(int position) {
            return skillItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and each position keeps its own view, so headings and skill
            // rows never reuse each other's layout.
            View nodeView = null;
            if (!expandedPositions.contains(position)) {
                // Once more than 50 views are cached, the oldest entry is dropped from both lists,
                // and a later visit to that position builds its view again.
                if(expandedPositions.size() > 50){ 
                    expandedPositions.remove(0);
                    mNodeViewList.remove(0);
                }
               
                final ProfessionSkillMasterModel pmm = skillItems.get(position);
                // Every item needs a non-null id here, since equals is called on it.
                if(pmm.getId().equals(titleMarkerId)){      // 是标题项
                    nodeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.role_skill_item, parent, false);
                    ((TextView) nodeView.findViewById(R.id.key)).setText(pmm.getType());
                }else{
                    nodeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.role_skill_expand_item, parent, false);
                    TextView name = (TextView)nodeView.findViewById(R.id.name);
                    TextView desc = (TextView)nodeView.findViewById(R.id.desc);
                    // An exception from either setter is swallowed, leaving the row with whatever
                    // text was set before it.
                    try{
                        name.setText(pmm.getSkill_name());
                        desc.setText(AppUtils.toHalfWidth(pmm.getSkill_desc()));
                    }catch(Exception ex){
                        // 目前先假设必然有资料，若控件有空值，就出错，不显示而已
                    }
                }
                expandedPositions.add(position);
                mNodeViewList.add(nodeView);
            }else{
                nodeView = mNodeViewList.get(expandedPositions.indexOf(position));
            }
            
            return nodeView;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        UmengUtil.onFragmentStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengUtil.onFragmentEnd(this);
    }
}
