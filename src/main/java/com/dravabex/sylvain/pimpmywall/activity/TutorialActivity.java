/*
 * Runs a four-page onboarding ViewPager with a phone mockup animated behind it. After the first
 * layout, the mockup container's measured size sets the start offsets of the phone frames and
 * screenshots, and the first page's images slide in. From then on, scroll offsets between pages
 * drive each image's alpha and translation directly. The start button fades in between the third
 * and fourth pages and is clickable only on the fourth. It either opens the splash screen and
 * finishes, or, when launched from the drawer, just finishes.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.dravabex.sylvain.pimpmywall.view.TutorialPageView;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Page indices serve as ViewPager positions, as the scroll listener's cases and as the
     * adapter's switch cases.
     */
    private static final int PAGE_1 = 0;
    private static final int PAGE_2 = 1;
    private static final int PAGE_3 = 2;
    private static final int PAGE_4 = 3;

    /* UI */
    private ViewPager viewPager;
    private FrameLayout phoneContainerLayout;
    private ImageView nexusImageView;
    private ImageView samsungImageView;
    private ImageView screen1ImageView;
    private ImageView screen2ImageView;
    private ImageView screen3ImageView;
    private Button startButton;
    /* Adapter */
    private TutorialPagerAdapter tutorialPagerAdapter;
    /* Dimensions */
    private int height;
    /**
     * Measured size of phoneContainerLayout; both stay zero until the global layout callback
     * stores them, and the scroll animations use them as travel distances.
     */
    private int width;
    /* Misc */
    private int pagePosition = PAGE_1;
    /* Extras */
    private static final String EXTRA_FROM_DRAWER = "EXTRA_FROM_DRAWER";
    /**
     * Chooses what the start button does: true returns to the caller, false opens the splash
     * screen.
     */
    private boolean fromDrawer;
    /* ACTIVITY RESULT CODE */
    private static final int RC_SIGN_IN = 42;

    /**
     * @param fromDrawer indicate if this tutorial if launched at first launch, or by clicking on a menu drawer item.
     */
    public static void startActivity(Context context, boolean fromDrawer) {
        // fromDrawer travels as a boolean extra that onCreate reads.
        Intent intent = new Intent(context, TutorialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_FROM_DRAWER, fromDrawer);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    // —————————————————————————————————————————— LIFE CYCLE —————————————————————————————————————————————

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setupViews();
        // The default false applies only when the key is missing; getExtras itself must be
        // non-null.
        fromDrawer = getIntent().getExtras().getBoolean(EXTRA_FROM_DRAWER, false);
    }

    // ——————————————————————————————————————————— VIEWS ———————————————————————————————————————————————

    private void setupViews() {
        viewPager = findViewById(R.id.view_pager);
        phoneContainerLayout = findViewById(R.id.phone_container_layout);
        nexusImageView = findViewById(R.id.nexus_imageview);
        samsungImageView = findViewById(R.id.samsung_imageview);
        screen1ImageView = findViewById(R.id.screen_1_imageview);
        screen2ImageView = findViewById(R.id.screen_2_imageview);
        screen3ImageView = findViewById(R.id.screen_3_imageview);
        startButton = findViewById(R.id.start_button);

        // Vector in button compat lib
        startButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp), null);

        // Sizes are known only after layout, so offsets are applied in a one-shot listener;
        // removing it first stops later layout passes from resetting the images in the middle of
        // the tutorial.
        phoneContainerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                phoneContainerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                height = phoneContainerLayout.getMeasuredHeight();
                width = phoneContainerLayout.getMeasuredWidth();

                // Horizontal padding is cleared and the bottom padding is set to the container
                // height, keeping the pager's top padding.
                viewPager.setPadding(0, viewPager.getPaddingTop(), 0, height);
                // Start positions: the first phone and screen 1 sit one full height below, screen
                // 2 a fifth of the height below, and the second phone and screen 3 one width to
                // the right; with a height of 1000, screen 2 starts 200 px down.
                nexusImageView.setTranslationY(height);
                screen1ImageView.setTranslationY(height);
                screen2ImageView.setTranslationY(height / 5);
                screen3ImageView.setTranslationX(width);
                samsungImageView.setTranslationX(width);

                // The slide-in starts only after the offsets above are in place.
                showFirstPage();
            }
        });
        tutorialPagerAdapter = new TutorialPagerAdapter();
        viewPager.setAdapter(tutorialPagerAdapter);
        // Link indicator
        CircleIndicator circleIndicator = findViewById(R.id.indicator);
        circleIndicator.setViewPager(viewPager);

        // Reset views alpha
        nexusImageView.setAlpha(0);
        samsungImageView.setAlpha(0);
        screen1ImageView.setAlpha(0);
        screen2ImageView.setAlpha(0);
        screen3ImageView.setAlpha(0);
        startButton.setAlpha(0);

        startButton.setOnClickListener(this);
        // setOnClickListener makes it clickable; only the last page does
        startButton.setClickable(false);
        // The pager listener is attached last, after the start alphas and clickability are set.
        setupPagerListener();
    }

    private void showFirstPage() {
        // First page is shown
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        // Both slide up to rest and fade in over 800 ms, after a 300 ms delay.
        nexusImageView.animate().alpha(1).translationY(0).setInterpolator(interpolator).setDuration(800).setStartDelay(300).start();
        screen1ImageView.animate().alpha(1).translationY(0).setInterpolator(interpolator).setDuration(800).setStartDelay(300).start();
    }

    private void setupPagerListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset goes from 0 to 1 while swiping from this page to the next;
                // halfway from page 1 to page 2, screen 1 and screen 2 are both at alpha 0.5, and
                // screen 2 sits height/10 below rest.
                if (position == PAGE_1) {
                    screen1ImageView.setAlpha(1 - positionOffset);
                    screen2ImageView.setTranslationY((height / 5) * (1 - positionOffset));
                    screen2ImageView.setAlpha(positionOffset);

                } else if (position == PAGE_2) {
                    // The first phone and screen 2 slide left by a full width while the second
                    // phone and screen 3 slide in from the right; at offset 0.25 with a width of
                    // 800, they sit at -200 and 600.
                    nexusImageView.setTranslationX(-width * positionOffset);
                    screen2ImageView.setTranslationX(-width * positionOffset);

                    screen3ImageView.setAlpha(positionOffset);
                    screen3ImageView.setTranslationX(width * (1 - positionOffset));
                    samsungImageView.setTranslationX(width * (1 - positionOffset));

                    samsungImageView.setAlpha(positionOffset);
                } else if (position == PAGE_3) {
                    // Moving to the last page, the button fades in while the second phone and its
                    // screen drop down and fade out.
                    startButton.setAlpha(positionOffset);
                    screen3ImageView.setTranslationY(height * positionOffset);
                    samsungImageView.setTranslationY(height * positionOffset);
                    screen3ImageView.setAlpha(1 - positionOffset);
                    samsungImageView.setAlpha(1 - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Alpha alone does not stop taps, so clickability is switched here to allow the
                // button only on the last page.
                pagePosition = position;
                if (pagePosition == PAGE_4) {
                    startButton.setClickable(true);
                } else {
                    startButton.setClickable(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // ——————————————————————————————————————— CALLBACKS —————————————————————————————————————————

    @Override
    public void onClick(View view) {
        if (view == startButton) {
            // When opened from the drawer, finishing returns to the previous activity; otherwise
            // the splash screen is started first.
            if (!fromDrawer) {
                SplashScreenActivity.startActivity(this);
                finish();
            } else { // Go back to the previous activity
                finish();
            }
        }
    }

    // ———————————————————————————————————————— ADAPTER ————————————————————————————————————————————

    public class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new TutorialPageView that differs only by its title string.
            TutorialPageView pageView = new TutorialPageView(container.getContext());

            switch (position) {
                case PAGE_1:
                    pageView.setContent(getString(R.string.tuto_page_1_title));
                    break;
                case PAGE_2:
                    pageView.setContent(getString(R.string.tuto_page_2_title));
                    break;
                case PAGE_3:
                    pageView.setContent(getString(R.string.tuto_page_3_title));
                    break;
                case PAGE_4:
                    pageView.setContent(getString(R.string.tuto_page_4_title));
                    break;
            }

            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are the views themselves, so destroying one means removing it from the pager.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Must match the four page constants, or positions past PAGE_4 would get a page
            // without a title.
            return 4;
        }
    }
}
