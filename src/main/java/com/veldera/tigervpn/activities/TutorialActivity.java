/*
 * Shows three tutorial pages in a swipeable pager with a dot indicator, then hands off to the main
 * screen. Each page is a FragmentTutorial that learns its page number from an "id" argument.
 * goToMain is public so code outside this class can end the tutorial.
 */
package com.veldera.tigervpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.adapters.TutorialPagerAdapter;
import com.veldera.tigervpn.fragments.FragmentTutorial;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        CircleIndicator cpi = (CircleIndicator) findViewById(R.id.circlePageIndicator);
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(newFragment(1));
        adapter.addFragment(newFragment(2));
        adapter.addFragment(newFragment(3));

        viewPager.setAdapter(adapter);
        cpi.setViewPager(viewPager);
    }

    /**
     * The page number goes through the arguments Bundle, so the fragment gets it back even after
     * being recreated.
     */
    private FragmentTutorial newFragment(int id) {
        FragmentTutorial fragment = new FragmentTutorial();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putInt("id", id);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    public void goToMain() {
        // Finishing first removes the tutorial from the back stack, so pressing back from
        // MainActivity does not return here.
        finish();
        startActivity(new Intent(TutorialActivity.this, MainActivity.class));
    }
}
