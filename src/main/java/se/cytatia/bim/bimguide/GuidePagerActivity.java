package se.cytatia.bim.bimguide;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.cytatia.bim.R;

/**
 * The ticket guide: a few pages to swipe through; the button goes to the next page and closes the
 * guide on the last one.
 */
public class GuidePagerActivity extends AppCompatActivity {

	private static final int[][] PAGES = { { R.string.guide_page_1_title, R.string.guide_page_1_body },
			{ R.string.guide_page_2_title, R.string.guide_page_2_body },
			{ R.string.guide_page_3_title, R.string.guide_page_3_body } };

	private ViewPager pager;
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_pager_activity);
		setTitle(R.string.guide_title);

		pager = (ViewPager) findViewById(R.id.guide_pager);
		nextButton = (Button) findViewById(R.id.guide_next_button);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = LayoutInflater.from(container.getContext()).inflate(R.layout.guide_page, container, false);
				((TextView) page.findViewById(R.id.guide_page_title)).setText(PAGES[position][0]);
				((TextView) page.findViewById(R.id.guide_page_body)).setText(PAGES[position][1]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButton();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() < PAGES.length - 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				} else {
					finish();
				}
			}
		});
		updateButton();
	}

	private void updateButton() {
		nextButton.setText(pager.getCurrentItem() < PAGES.length - 1 ? R.string.guide_next : R.string.guide_done);
	}

}
