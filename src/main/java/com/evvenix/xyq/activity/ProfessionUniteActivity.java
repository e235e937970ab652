/*
 * Shows one profession, named by the "roleid" extra, with two tabs that swap fragments in a single
 * frame. The header name comes from ProfessionCache and keeps its layout text when no profession
 * matches. The intro page is shown first.
 */
package com.evvenix.xyq.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.evvenix.base.ImageLoader;
import com.evvenix.base.ProfessionCache;
import com.evvenix.model.ProfessionModel.ProfessionMasterModel;
import com.evvenix.xyq.R;
import com.evvenix.xyq.fragment.ProfessionIntroFragment;
import com.evvenix.xyq.fragment.ProfessionSkillFragment;

/**
 * One profession ("roleid" extra): its intro and its skills as two pages.
 */
public class ProfessionUniteActivity extends FragmentActivity {
    /**
     * One static loader shared by every instance of this activity and reachable from other
     * classes.
     */
    public static ImageLoader imageLoader = new ImageLoader();
    public String professionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professionunite);
        // Kept in a public field, so the id stays readable from outside for the activity's life.
        professionName = getIntent().getStringExtra("roleid");
        ProfessionMasterModel profession = ProfessionCache.getProfessionById(professionName);
        if (profession != null) {
            ((TextView) findViewById(R.id.pro_name)).setText(profession.getName());
        }
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.pro_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(new ProfessionIntroFragment());
            }
        });
        findViewById(R.id.pro_skill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(new ProfessionSkillFragment());
            }
        });
        showPage(new ProfessionIntroFragment());
    }

    private void showPage(Fragment page) {
        // replace removes whatever page is in the frame, so a new fragment is built on every tab
        // tap and only one is attached at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.pro_center_frame, page).commit();
    }
}
