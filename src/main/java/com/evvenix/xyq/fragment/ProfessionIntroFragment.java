/*
 * Shows one sect's details page. It reads the sect name from the hosting ProfessionUniteActivity
 * and looks the sect up in ProfessionCache; only when the sect is found does it fill the text
 * fields, a background image and a nickname table. buildNicknameRows turns the male and female
 * nickname lists into the shared rows list of string maps. NicknameAdapter reads those rows by
 * position, and fitListHeight then measures them to size the ListView. Views are looked up through
 * rootView, so onCreateView must have run before onActivityCreated, and onResume and onPause
 * bracket the visible period with UmengUtil start and end calls.
 */
package com.evvenix.xyq.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.GameDataRepository;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.ProfessionCache;
import com.evvenix.base.UmengUtil;
import com.evvenix.model.NicknameModel.NicknameMasterModel;
import com.evvenix.model.ProfessionModel.ProfessionMasterModel;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.ProfessionUniteActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 内容页面
 * */
public class ProfessionIntroFragment extends Fragment{

    private View rootView;
    private Activity activity;
    private String professionName;
    private ProfessionMasterModel professionMaster;
    /**
     * One listener is shared by every image load this fragment makes; it is passed to
     * loadAssetImage along with the asset folder below.
     */
    private ImageLoader.ImageLoadListener imageCallback = new DefaultImageLoadListener();
    /**
     * Asset folder prefix handed to loadAssetImage together with the picture name from the sect
     * record.
     */
    private static String heroPicPath = "hero/pic/heros/";
    private ArrayList<NicknameMasterModel> maleNicknames = null;
    private ArrayList<NicknameMasterModel> femaleNicknames = null;
    /**
     * Table rows for the nickname list. Row 0 is always the header, and each map holds the keys
     * level, malename and femalename that NicknameAdapter reads; an empty string marks a missing
     * name.
     */
    private List<Map<String, String>> rows = null;
    private ListView nicknameList;
    /**
     * Kept as a field so onAttach can scroll back to the top; it stays null until fillViews runs.
     */
    private ScrollView scrollView;
    private LinearLayout linearLayout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 每个fragment对应的页面，传入xml
        rootView = inflater.inflate(R.layout.fragment_pro_intro, null);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The host must be ProfessionUniteActivity, or this cast throws; its professionName is the
        // key for both the cache lookup and the nickname queries.
        professionName = ((ProfessionUniteActivity)activity).professionName;
        professionMaster = ProfessionCache.getProfessionById(professionName);
        // When the sect is not in the cache the page stays as inflated, with no texts, image or
        // table.
        if(professionMaster != null){ fillViews(); }     // 在这里，就已经可以调用控件来进行填值了
    }
    
    /*
     * 给页面控件填充数据
     * */
    private void fillViews(){
        TextView placeText = (TextView)rootView.findViewById(R.id.pro_place);  
        TextView bossText = (TextView)rootView.findViewById(R.id.pro_boss);
        TextView spaceText = (TextView)rootView.findViewById(R.id.pro_space);
        TextView pointText = (TextView)rootView.findViewById(R.id.pro_ponit);
        TextView featureText = (TextView)rootView.findViewById(R.id.pro_feature);
        TextView descText = (TextView)rootView.findViewById(R.id.pro_desc);
        TextView martialIntro = (TextView)rootView.findViewById(R.id.martial_intro);  
        TextView martialCond = (TextView)rootView.findViewById(R.id.martial_cond);  

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.linear);
        // The container takes focus itself, so the initial focus rests on it rather than on a
        // child view such as the list.
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);
        linearLayout.requestFocus();
        ImageView professionbg = (ImageView)rootView.findViewById(R.id.place_img);
        
        // Rows must exist before the adapter is created, since the adapter reads the rows field on
        // every call.
        buildNicknameRows();
        nicknameList = (ListView) rootView.findViewById(R.id.list);
        if (rows!=null) {
            NicknameAdapter adapter = new NicknameAdapter(getActivity());
            nicknameList.setAdapter(adapter);//为listview绑定适配器
            // Runs after setAdapter because it reads the adapter back from the list.
            fitListHeight(nicknameList);
        }
        
        // Any exception here is swallowed and stops the remaining steps, so a failure in an
        // earlier setter also skips the image load at the end.
        try{
            placeText.setText("地点: " + professionMaster.getPlace());    
            bossText.setText("师傅: " + professionMaster.getBoss());
            spaceText.setText("收徒条件: " + professionMaster.getSpace());
            pointText.setText("参考点数分配: " + professionMaster.getPoint_recom());
            // Feature and description go through AppUtils.toHalfWidth before display; the other
            // fields are shown as stored.
            featureText.setText("门派特色: " + AppUtils.toHalfWidth(professionMaster.getFeature()));
            descText.setText("门派描述: " + AppUtils.toHalfWidth(professionMaster.getDesc())); 
            martialIntro.setText("门派称谓是玩家在门派中的名号、身份的一种象征。游戏中每个门派都有本门独特的称谓，"
            		+ "1-5级的称谓只要玩家达到指定要求，完成称谓任务即可获得，"
            		+ "此外玩家还可通过竞选获得门派中的最高称谓“首席弟子”，"
            		+ "每个门派只有一人能够获此殊荣。完成后找到首席大弟子复命即可获得门派称谓，"
            		+ "领取时将扣除50点门派贡献");
            martialCond.setText("1级称谓领取条件:等级>=30 门派贡献度>=60\n"
            		+ "2级称谓领取条件:等级>=50  门派贡献度>=120\n"
            		+ "3级称谓领取条件:等级>=70  门派贡献度>=180\n"
            		+ "4级称谓领取条件:等级>=90  门派贡献度>=240\n"
            		+ "5级称谓领取条件:等级>=110  门派贡献度>=300\n");
            // Uses the static imageLoader on ProfessionUniteActivity, with the record's picture
            // name looked up under heroPicPath.
            ProfessionUniteActivity.imageLoader.loadAssetImage(professionbg, professionMaster.getPic(), imageCallback, activity, heroPicPath);
        }catch(Exception ex){
            // 目前先假设必然有资料，若控件有空值，就出错，不显示而已
        }
    }
    
    /* 自定义method, 整理出要插入的数据 */
    private void buildNicknameRows() {
        // A new list on each call, so repeated calls never stack rows from earlier runs.
        rows = new ArrayList<Map<String, String>>();
        //分别取出男性称谓和女性称谓
        maleNicknames = GameDataRepository.getNicknamesByReferAndSex(professionName, "男性");
        femaleNicknames = GameDataRepository.getNicknamesByReferAndSex(professionName, "女性");

        // Four cases pick the layout: only male names, only female names, male count at least the
        // female count, and female count larger. Each case first adds a header row; with both
        // lists empty the third case runs and the table is just the header.
        if(maleNicknames.size()!=0&&femaleNicknames.size()==0){
        	Map<String, String> row = new HashMap<String, String>();
        	row.put("level", "门派称谓");
        	row.put("malename", "男性");
        	row.put("femalename", "");
        	rows.add(row);
		    for(int i=0;i<maleNicknames.size();i++){
		    	NicknameMasterModel maleModel = maleNicknames.get(i);
		    	row = new HashMap<String, String>();
		    	row.put("level", maleModel.getLevel());
		    	row.put("malename", maleModel.getName());
		    	row.put("femalename","");
		    	rows.add(row);
		    }
        }else if(maleNicknames.size()==0&&femaleNicknames.size()!=0){
        	Map<String, String> row = new HashMap<String, String>();
        	row.put("level", "门派称谓");
        	row.put("malename", "");
        	row.put("femalename","女性");
        	rows.add(row);
        	for(int j=0;j<femaleNicknames.size();j++){
        		NicknameMasterModel femaleModel = femaleNicknames.get(j);
        		 row = new HashMap<String, String>();
    	    	 row.put("level", femaleModel.getLevel());
    	    	 row.put("malename", "");
    	    	 row.put("femalename", femaleModel.getName());
    	    	 rows.add(row);
        	}
        }else if(maleNicknames.size()>=femaleNicknames.size()){
        	Map<String, String> row = new HashMap<String, String>();
        	row.put("level", "门派称谓");
        	row.put("malename", "男性");
        	row.put("femalename", "女性");
        	rows.add(row);
		    for(int i=0;i<maleNicknames.size(); i++){
		    	NicknameMasterModel maleModel = maleNicknames.get(i);
		    	row = new HashMap<String, String>();
		    	row.put("level", maleModel.getLevel());
		    	row.put("malename", maleModel.getName());
		    	row.put("femalename", "");
		    	for(int l=0;l<femaleNicknames.size();l++){
		    		NicknameMasterModel femaleModel = femaleNicknames.get(l);
		    		if(maleModel.getLevel().equals(femaleModel.getLevel())){
		    			row.put("femalename",femaleModel.getName());
		    			break;
		    		}
		    	}
		    	rows.add(row);
		    }
        }else if(maleNicknames.size()<femaleNicknames.size()){
        	Map<String, String> row = new HashMap<String, String>();
        	row.put("level", "门派称谓");
        	row.put("malename", "男性");
        	row.put("femalename", "女性");
        	rows.add(row);
        	for(int j=0;j<femaleNicknames.size();j++){
        		NicknameMasterModel femaleModel = femaleNicknames.get(j);
        		// 男性称谓较少，超出部分只显示女性称谓
        		NicknameMasterModel maleModel = null;
        		for(int i=0;i<maleNicknames.size();i++){
        			NicknameMasterModel m = maleNicknames.get(i);
        			if(TextUtils.equals(m.getLevel(), femaleModel.getLevel())){
        				maleModel = m;
        				break;
        			}
        		}
        		 row = new HashMap<String, String>();
    	    	 // Both choices give the same value, since maleModel is only set when its level
    	    	 // equals the female level.
    	    	 row.put("level", maleModel != null ? maleModel.getLevel() : femaleModel.getLevel());
    	    	 row.put("femalename", femaleModel.getName());
    	    	 if(maleModel != null && TextUtils.equals(maleModel.getLevel(), femaleModel.getLevel())){
    	    		 row.put("malename", maleModel.getName());
    	    	 }else{
    	    		 row.put("malename", "");
    	    	 }
    	    	 rows.add(row);
        	}
        }
        System.out.println(rows.toString());
    }
    
    /**
     * 动态设置ListView的高度
     * @param listView
     */
    public void fitListHeight(ListView listView) {

        NicknameAdapter listAdapter = (NicknameAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Sums each row's measured height, then adds one divider for each gap between rows.
        // Example: three rows of 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row view is made fresh, with no recycled view, only so it can be measured.
            View listItem = listAdapter.getView(i, null, listView);
            // UNSPECIFIED in both directions, so each row reports its natural size.
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int divideHeight = listView.getDividerHeight();
        params.height = totalHeight + (listAdapter.getCount() - 1) * divideHeight;
        // A fixed height makes the list as tall as all its rows, so it shows every row without
        // scrolling on its own.
        listView.setLayoutParams(params);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // scrollView is only set by fillViews, so the first attach does nothing here; a later
        // attach returns the page to the top.
        if(scrollView != null){
            scrollView.smoothScrollTo(0, 0);    // 回到最顶层
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // UmengUtil start call, paired with onFragmentEnd in onPause.
        UmengUtil.onFragmentStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengUtil.onFragmentEnd(this);
    }
    
    /**
     * Holds the three cells of one row; it is stored as the row view's tag, so a reused view skips
     * the findViewById calls.
     */
    private class ViewHolder {
        private TextView levelText;
        private TextView maleNameText;
        private TextView femaleNameText;
    }
    
    /**
     * Reads the rows field directly, so getCount and getView see whatever list buildNicknameRows
     * last assigned.
     */
    private class NicknameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public NicknameAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> row = rows.get(position);
            // A fresh holder is created on each call, but it is replaced by the tag when a view is
            // reused.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.activity_game_profession_item, null);
                holder.levelText = (TextView)convertView.findViewById(R.id.level_tv);
                holder.maleNameText = (TextView)convertView.findViewById(R.id.malename_tv);
                holder.femaleNameText = (TextView)convertView.findViewById(R.id.felmaename_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            // Row 0 is the header built by buildNicknameRows and gets the title background. Both
            // branches set all three backgrounds, so a reused view never keeps the wrong one.
            if(position == 0){
            	holder.levelText.setBackgroundResource(R.drawable.shape_title);
            	holder.maleNameText.setBackgroundResource(R.drawable.shape_title);
            	holder.femaleNameText.setBackgroundResource(R.drawable.shape_title);
            }else{
            	holder.levelText.setBackgroundResource(R.drawable.shape);
            	holder.maleNameText.setBackgroundResource(R.drawable.shape);
            	holder.femaleNameText.setBackgroundResource(R.drawable.shape);
            }
            
            // Every row map built by buildNicknameRows carries both name keys, so these values are
            // non-null for those rows.
            final String maleName = row.get("malename");
            final String femaleName = row.get("femalename");
            holder.levelText.setText(row.get("level"));
            // An empty string hides the column with INVISIBLE, so the cell keeps its place in the
            // row. Visibility is reset in both branches because views are recycled.
            if(maleName.equals("")){
            	holder.maleNameText.setVisibility(View.INVISIBLE);
            }else{
            	holder.maleNameText.setVisibility(View.VISIBLE);
            	holder.maleNameText.setText(maleName);
            }
            if(femaleName.equals("")){
            	holder.femaleNameText.setVisibility(View.INVISIBLE);
            }else{
            	holder.femaleNameText.setVisibility(View.VISIBLE);
            	holder.femaleNameText.setText(femaleName);
            }

            return convertView;
        }
    }

}
