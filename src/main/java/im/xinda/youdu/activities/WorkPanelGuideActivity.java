/*
 * Shows guide images as swipeable cards and records that the work panel guide has been shown.
 * findViewIds fills the card adapter with the three drawables in guidePages. Each discarded card
 * appends another page taken modulo the array length, so the stack keeps cycling. The experience
 * button, which closes with a fade-out like the back key, is shown at once when opened with
 * "fromAbout", or after certain discards.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.wenchao.cardstack.CardStack;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.ModelProvider;
import im.xinda.youdu.utils.BaseActivity;

public class WorkPanelGuideActivity extends BaseActivity {

    private CardStack cardStack;

    private WorkPanelGuideActivity.CardAdapter cardAdapter;

    private ImageButton experienceButton;
    boolean fromAbout = false;

    /**
     * Order matters: discarded indexes this array modulo its length and uses length - 1 to decide
     * when the button appears.
     */
    Integer[] guidePages = {R.drawable.guide_page1, R.drawable.guide_page2, R.drawable.guide_page3};

    @Override
    public boolean handleIntent(Intent intent) {
        fromAbout = intent.getBooleanExtra("fromAbout", false);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.work_panel_guide;
    }

    @Override
    public void initSetting(ActionBarSettings actionBar) {

    }

    @Override
    public void findViewIds() {
        cardStack = (CardStack) findViewById(R.id.container);
        cardStack.setContentResource(R.layout.card_layout);

        // Layout id 0 is never inflated because getView reuses the convertView it is given.
        cardAdapter = new CardAdapter(getApplicationContext(), 0);
        cardAdapter.addAll(guidePages);
        cardStack.setAdapter(cardAdapter);
        cardStack.setListener(new CardListener());

        experienceButton = (ImageButton) findViewById(R.id.ibExperience);
        experienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void bindDataAndSetListeners() {
        if (fromAbout) {
            experienceButton.setVisibility(View.VISIBLE);
        }

        ModelProvider.getModelMgr().getDataManager().getCollectionDataManager().sethasShownWorkGuide(true);
    }


    @Override
    public void setPart() {

    }

    class CardListener implements CardStack.CardEventListener {

        @Override
        public boolean swipeEnd(int section, float distance) {
            // A swipe counts as a discard only when distance exceeds 200; shorter swipes return
            // false.
            return distance > 200;
        }

        @Override
        public boolean swipeStart(int section, float distance) {
            return true;
        }

        @Override
        public boolean swipeContinue(int section, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void discarded(int mIndex, int direction) {
            // With three pages the divisor is 2, so any even mIndex, such as 0 or 2, shows the
            // button.
            if (mIndex % (guidePages.length - 1) == 0) {
                experienceButton.setVisibility(View.VISIBLE);
            }

            // Appends page mIndex % 3. For example, mIndex 4 appends guide_page2.
            cardAdapter.add(guidePages[mIndex % guidePages.length]);
        }

        @Override
        public void topCardTapped() {
        }
    }

    public class CardAdapter extends ArrayAdapter<Integer> {

        public CardAdapter(Context context, int cardLayoutResourceId) {
            super(context, cardLayoutResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fills the view passed in rather than inflating one, so convertView must be non-null
            // and contain ivContent from card_layout.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivContent);
            imageView.setImageResource(getItem(position));
            return convertView;
        }
    }
}
