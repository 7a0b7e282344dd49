/*
 * Builds six tutorial pages from resources found by numbered names and shows them in a ViewPager
 * through an adapter that holds the already built views. Each page has its own PageNumberIndicator
 * marking that page's position, and only the last page shows the start button. The close and start
 * buttons on every page share one listener. It opens FirstPointActivity while the
 * "first_point_shown" flag is unset and the user still has a welcome bonus, and TabBarActivity
 * otherwise.
 */
package com.tellazo.shoppoints.ui.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.DIPConvertor;

import java.util.LinkedList;

/**
 * Activity that shows the tutorial pages.
 * The pages are shown in a ViewPager; the user can switch between them
 * or press the close (or, on the last page, start) button to leave the tutorial.
 * Leaving goes to the first point screen if the welcome bonus is still uncollected,
 * otherwise to the Tab bar activity.
 */
public class TutorialActivity extends BaseActivity {

    private ViewPager    contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        
        contentContainer = (ViewPager) findViewById(R.id.contentContainer);
        
        // Also the count given to every page's indicator, so it must match the number of numbered
        // resources.
        int pagesCount = 6;
        Adapter adapter = new Adapter();
        for (int i = 1; i <= pagesCount; i++) {
            // Names are looked up at run time, e.g. i = 3 gives "drawable/tutorial_3";
            // getIdentifier returns 0 when no such resource exists.
            int resId = getResources().getIdentifier(String.format("drawable/tutorial_%d", i),
                    null, getPackageName());
            int titleId = getResources().getIdentifier(String.format("string/TUTORIAL_TITLE_%d", i),
                    null, getPackageName());
            int messageId = getResources().getIdentifier(String.format("string/TUTORIAL_MESSAGE_%d", i),
                    null, getPackageName());
            View page = createPageView(resId, titleId, messageId);
            adapter.addView(page);
            PageNumberIndicator indicator = ((PageNumberIndicator) page.findViewById(R.id.pageNumberIndicator));
            indicator.setPagesCount(pagesCount);
            // The loop counts from 1 and the indicator from 0, so page i selects i - 1.
            indicator.setSelectedPage(i - 1);
            if (i == pagesCount) {
                // createPageView hides the start button on every page, so only the last page shows
                // it.
                page.findViewById(R.id.startButton).setVisibility(View.VISIBLE);
            }
        }
        
        contentContainer.setAdapter(adapter);
        // A negative margin makes neighbouring pages overlap by 32 dp.
        contentContainer.setPageMargin(-DIPConvertor.dptopx(32));
        // Keeps up to two pages on each side of the current one attached to the pager.
        contentContainer.setOffscreenPageLimit(2);
        
        contentContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int screen) {}
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
        });
    }
    
    /**
     * A field initializer runs during construction, so the listener exists before onCreate builds
     * the pages that use it.
     */
    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences pref = SPApplication.getInstance().getGlobalPreferences();
            User currentUser = AuthorizationManager.getInstance().getCurrentUser();
            // FirstPointActivity is chosen only when the flag is unset, a user and bonuses exist
            // and the welcome value is above 0; in both branches this activity stays in the back
            // stack.
            if (!pref.getBoolean("first_point_shown", false) && currentUser != null
                    && currentUser.getBonuses() != null && currentUser.getBonuses().getWelcome() > 0) {
                Intent intent = new Intent(TutorialActivity.this, FirstPointActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(TutorialActivity.this, TabBarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    };
    
    private View createPageView(int imageRes, int titleRes, int messageRes) {
        
        // With a null parent, the layout_ attributes on the root of tutorial_page are not applied.
        ViewGroup page = (ViewGroup) LayoutInflater.from(this)
                            .inflate(R.layout.tutorial_page, null);
        
        Button      closeButton        = (Button) page.findViewById(R.id.closeButton);
        ImageView   image              = (ImageView) page.findViewById(R.id.imageView);
        Button      startButton        = (Button) page.findViewById(R.id.startButton);
        TextView    titleView          = (TextView) page.findViewById(R.id.titleView);
        TextView    descriptionView    = (TextView) page.findViewById(R.id.descriptionView);
        
        closeButton.setOnClickListener(closeButtonListener);
        startButton.setVisibility(View.GONE);
        startButton.setOnClickListener(closeButtonListener);
        
        image.setImageResource(imageRes);
        titleView.setText(titleRes);
        descriptionView.setText(messageRes);
        
        return page;
    }
    
    private class Adapter extends PagerAdapter {

        /**
         * Pages are built once and held for the activity's life; instantiateItem re-attaches the
         * same instance, and destroyItem only detaches it.
         */
        private LinkedList<View> views = new LinkedList<View>();
        
        public void addView(View v) {
            views.add(v);
        }
        
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so an identity check
            // matches them.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
